/*
 * Drives the activation gate, ActivationActivity, under Robolectric against a local HTTP licence
 * server that is started before each test and stopped after it, with its address passed through
 * the photopass.server system property. Each test launches the gate as a launcher would, acts on
 * views found by text or type, and waits with settle for screen text or state produced by network
 * work. Registration details and the device ID live in ActStore, so tests that need a registered
 * device call registerDevice before launching.
 */
package com.dalsaren.photopass

import android.content.Intent
import android.widget.EditText
import com.dalsaren.photopass.stubs.LicenceServerStandIn
import com.google.android.material.button.MaterialButton
import com.sun.net.httpserver.HttpServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * Assigned in startServer before every test and stopped in stopServer after it.
     */
    private lateinit var server: HttpServer

    @Before fun startServer() {
        server = LicenceServerStandIn.start()
        // Set before any test launches the gate, so each launch sees this server; the offline test
        // later overwrites the property with a closed port.
        System.setProperty("photopass.server", LicenceServerStandIn.url(server))
    }

    /**
     * A delay of 0 stops the server at once, without waiting for exchanges still in progress.
     */
    @After fun stopServer() = server.stop(0)

    /**
     * setup() takes the activity through create, start and resume, so its screen is built when
     * this returns.
     */
    private fun launch() = Robolectric.buildActivity(ActivationActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    /**
     * Saves a complete registration for the current device ID, so the next launch finds the device
     * already registered.
     */
    private fun registerDevice() = ActStore(RuntimeEnvironment.getApplication()).run {
        save("Asha K", "9876543210", "9876501234", currentDeviceId())
    }

    @Test fun registerChecksTheFormInOrderThenShowsTheServersRefusal() {
        val gate = launch()
        // Takes the first three EditTexts in the order views() lists them: name, own mobile,
        // distributor mobile.
        val (name, mobile, dist) = gate.views().filterIsInstance<EditText>()
        fun submit(n: String, m: String, d: String) {
            name.setText(n); mobile.setText(m); dist.setText(d)
            gate.views().click("Register /")
        }
        // Each submission keeps the earlier fields valid and breaks one field, so the message
        // shown proves the check order: a one-letter name fails first, while a spaced mobile and a
        // distributor number with a leading 0 pass.
        submit("A", "98765 43210", "09876501234")
        assertTrue(gate.texts().contains("Enter your name"))
        submit("Asha K", "98765 4321", "09876501234")
        assertTrue(gate.texts().contains("Enter a valid 10-digit mobile number"))
        // A +91 prefix with a space passes for the own mobile, while a distributor number starting
        // with 5 is refused.
        submit("Asha K", "+91 9876543210", "5876501234")
        assertTrue(gate.texts().contains("Enter the distributor's 10-digit mobile number"))

        // With every field valid the request reaches the server, which refuses it; the path shows
        // the leading 0 of 09876501234 dropped, giving /distributors/9876501234.json.
        submit("Asha K", "+91 9876543210", "09876501234")
        val button = gate.views().filterIsInstance<MaterialButton>().single()
        // The button being enabled again is taken as the sign that the request has finished.
        settle { button.isEnabled }
        assertTrue(gate.texts().toString(), gate.texts().contains("Refused by the licence server: GET /distributors/9876501234.json"))
        assertEquals("Register / பதிவு செய்", button.text.toString())
        // A refused registration leaves nothing saved as registered.
        assertFalse(ActStore(gate).registered)
    }

    @Test fun unreachableServerShowsTheOfflineScreen() {
        // Binds a free port and closes it at once, so connections to that address are refused and
        // the server counts as unreachable.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("photopass.server", "http://127.0.0.1:$port")
        registerDevice()
        val gate = launch()
        settle { "Internet connection required" in gate.texts() }
        gate.views().click("WhatsApp")
        val support = shadowOf(gate).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertTrue(support.dataString!!.startsWith("https://wa.me/"))
        // The support message ends with the stored device ID.
        assertTrue(support.data!!.getQueryParameter("text")!!.endsWith("Device ID: ${ActStore(gate).hwid}"))

        // The server is back on that address: Retry checks again and reaches it.
        val back = LicenceServerStandIn.start(port)
        gate.views().click("Retry")
        settle { "Activation Pending" in gate.texts() }
        back.stop(0)
        assertTrue("Activation Pending" in gate.texts())

        // Gone again: the manual check shows the offline screen too.
        gate.views().click("Check activation status")
        settle { "Internet connection required" in gate.texts() }
        gate.views().click("Exit")
        assertTrue(gate.isFinishing)
    }

    @Test fun pendingScreenSharesChecksAndKeepsTheStudioShut() {
        registerDevice()
        val gate = launch()
        settle { "Activation Pending" in gate.texts() }
        val store = ActStore(gate)
        for (value in listOf(store.name, store.mobile, store.distMobile, store.hwid)) {
            assertTrue(value, gate.texts().any { it.endsWith("\n$value") })
        }
        gate.views().click("Share on WhatsApp")
        val share = shadowOf(gate).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, share.action)
        assertEquals(ActUtil.whatsappText(store.name, store.mobile, store.distMobile, store.hwid, "1.0"),
            share.data!!.getQueryParameter("text"))

        gate.views().click("Check activation status")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Record not found. Ask your distributor.", ShadowToast.getTextOfLatestToast())
        assertFalse(ActSession.verified)

        // Not verified: Continue in trial does nothing, and the watermark stays on.
        gate.views().click("Continue in trial")
        assertNull(shadowOf(gate).nextStartedActivity)
        assertFalse(gate.isFinishing)
        Trial.refresh(gate)
        assertTrue(Trial.watermark)
    }

    /**
     * The ID must match ActUtil.HWID_REGEX, and a second ActStore must return the same value, so
     * the ID is stored rather than made anew.
     */
    @Test fun deviceIdIsKeptAcrossStarts() {
        val app = RuntimeEnvironment.getApplication()
        val id = ActStore(app).currentDeviceId()
        assertTrue(ActUtil.HWID_REGEX.matches(id))
        assertEquals(id, ActStore(app).currentDeviceId())
    }
}
