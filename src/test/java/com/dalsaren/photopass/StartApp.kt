package com.dalsaren.photopass

import android.content.Intent
import android.os.Looper
import com.dalsaren.photopass.stubs.LicenceServerStandIn
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in its host, Robolectric. Starts the licence-server stand-in, launches
 * ActivationActivity as a launcher does, then MainActivity directly (behind the gate, as tries do),
 * and writes a PNG of each screen under target/screens. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = LicenceServerStandIn.start()
        System.setProperty("photopass.server", LicenceServerStandIn.url(server))
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalsaren.photopass", ActivationActivity::class.java.name)
            val gate = Robolectric.buildActivity(ActivationActivity::class.java, launch).setup().get()
            settle()
            gate.snapshot("launcher")
            val studio = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            studio.snapshot("studio")
        } finally {
            server.stop(0)
        }
    }
}
