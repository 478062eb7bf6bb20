/*
 * Gates entry to the main screen behind an online registration and activation check, building
 * every screen in code inside one vertical layout that each screen clears and refills. On creation
 * it shows the registration form when the local store has no registration, otherwise it checks
 * online at once. Registration validates the form, creates a trial record remotely if none exists
 * for the distributor and device, saves the details locally and then runs the same online check.
 * The check's result picks the offline screen, entry to the main screen, or the pending screen
 * with sharing, recheck and trial options.
 */
package com.dalsaren.photopass

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivationActivity : AppCompatActivity() {

    /**
     * Created on first use from the factory held by ActFlow, so the factory is read only when a
     * network call first needs the client.
     */
    private val client: ActClient by lazy { ActFlow.clientFactory() }
    private lateinit var store: ActStore
    private lateinit var root: LinearLayout

    /**
     * Falls back to an empty string when the package info or its version name is unavailable, so
     * texts built from it never show null.
     */
    private val version: String
        get() = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }

    /**
     * trim removes the leading or trailing space left when either build field is empty.
     */
    private val machine: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Converts density-independent units to pixels; for example at density 2.75, dp(22) is 60.5,
     * which rounds to 61 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ActStore(this)

        // The layout every screen fills; it sits inside the scroll view so long screens can
        // scroll.
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(18), dp(22), dp(14))
            setBackgroundColor(Color.rgb(15, 20, 29))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.rgb(15, 20, 29))
            // Stretches the content to at least the screen height.
            isFillViewport = true
            addView(root)
        }
        setContentView(scroll)

        // Unregistered devices see the form; registered ones go straight to the online check,
        // which runs on every creation of this activity.
        if (!store.registered) showRegister() else verifyOnline()
    }

    // ── helpers ─────────────────────────────────────────────────────────
    private fun tv(s: String, size: Float = 14f, bold: Boolean = false, color: Int = Color.rgb(232,239,246)) =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(color); setPadding(0, dp(5), 0, dp(5))
            // Bold keeps the current typeface and only changes its style.
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun field(hint: String, type: Int, max: Int): EditText =
        EditText(this).apply {
            this.hint = hint
            inputType = type
            setTextColor(Color.WHITE)
            setHintTextColor(Color.rgb(130, 146, 168))
            textSize = 16f
            // Replaces any existing filters on the view with a single length cap of max
            // characters.
            filters = arrayOf(InputFilter.LengthFilter(max))
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(Color.rgb(25, 34, 47))
                setStroke(dp(1), Color.rgb(61, 82, 110))
            }
        }

    private fun btn(label: String, c1: Int, c2: Int, action: () -> Unit): MaterialButton =
        MaterialButton(this).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            cornerRadius = dp(12)
            // Clearing the tint lets the gradient background show instead of the theme colour
            // tinting over it.
            backgroundTintList = null
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(c1, c2)).apply {
                cornerRadius = dp(12).toFloat()
            }
            setTextColor(Color.WHITE)
            setOnClickListener { action() }
        }

    /**
     * Every view spans the full width; top is given in dp and converted here, while height is used
     * as pixels, so callers wrap fixed heights in dp themselves.
     */
    private fun add(view: View, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, top: Int = 0) {
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        lp.topMargin = dp(top)
        root.addView(view, lp)
    }

    /**
     * Each screen calls this first, so only one screen's views are shown at a time.
     */
    private fun reset() { root.removeAllViews() }

    // ── Register ────────────────────────────────────────────────────────
    private fun showRegister() {
        reset()
        add(tv("Android Photo Maker", 26f, bold = true).apply { gravity = Gravity.CENTER })
        add(tv("Register to start your free trial", 14f, color = Color.rgb(190,207,229)).apply { gravity = Gravity.CENTER })

        add(tv("Your name", 12f, bold = true, color = Color.rgb(151,231,218)), top = 14)
        val nameF = field("Full name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 120); add(nameF)

        add(tv("Your mobile number", 12f, bold = true, color = Color.rgb(151,231,218)), top = 8)
        val mobF = field("10-digit mobile", InputType.TYPE_CLASS_PHONE, 14); add(mobF)

        add(tv("Distributor's mobile number", 12f, bold = true, color = Color.rgb(151,231,218)), top = 8)
        val distF = field("Mobile number of the person who gave you this app", InputType.TYPE_CLASS_PHONE, 14); add(distF)

        val err = tv("", 13f, color = Color.rgb(255,150,150)); add(err)

        // Declared before assignment so the click lambda can disable and relabel the button it
        // belongs to.
        lateinit var go: MaterialButton
        go = btn("Register / பதிவு செய்", Color.rgb(57,104,230), Color.rgb(113,64,213)) {
            val name = nameF.text.toString().trim()
            // ActUtil.mobile yields an empty string for input it rejects, which the checks below
            // treat as invalid.
            val mobile = ActUtil.mobile(mobF.text.toString())
            val dist = ActUtil.mobile(distF.text.toString())
            // Checks run in order and only the first failing one is shown; for example an empty
            // name reports the name even if both numbers are also bad.
            when {
                name.length < 2 -> err.text = "Enter your name"
                mobile.isEmpty() -> err.text = "Enter a valid 10-digit mobile number"
                dist.isEmpty() -> err.text = "Enter the distributor's 10-digit mobile number"
                else -> {
                    // Disabling the button blocks a second submission while the request runs; fail
                    // restores the button and its label.
                    err.text = ""; go.isEnabled = false; go.text = "Please wait…"
                    register(name, mobile, dist) { msg ->
                        err.text = msg; go.isEnabled = true; go.text = "Register / பதிவு செய்"
                    }
                }
            }
        }
        add(go, dp(54), top = 14)
        add(tv("Needs internet once. Acme Apps", 11f, color = Color.rgb(158,187,204)).apply { gravity = Gravity.CENTER }, top = 10)
    }

    /** Creates the trial record online; on failure [fail] gets the error message. */
    private fun register(name: String, mobile: String, dist: String, fail: (String) -> Unit) {
        // Tied to the activity's lifecycle, so the work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val dev = store.currentDeviceId()
            // Network calls run on the IO dispatcher; ActError messages pass through to the user,
            // and any other exception becomes a generic connection message.
            val error = withContext(Dispatchers.IO) {
                try {
                    // Returning a string from withContext marks failure; a null result means
                    // success.
                    if (!client.distributorExists(dist)) return@withContext "Distributor not found, check the number"
                    // An existing record for this distributor and device is kept as is, so
                    // registering again does not create a second trial.
                    if (client.readRecord(dist, dev) == null) {
                        client.createTrial(dist, dev, ActUtil.trialPayload(name, mobile, dist, machine, version))
                    }
                    null
                } catch (e: ActError) { e.message }
                catch (e: Exception) { "No internet / check connection" }
            }
            // Details are saved locally only after the remote step succeeds, so a failed attempt
            // leaves the device unregistered and the form is shown again on next launch.
            if (error == null) { store.save(name, mobile, dist, dev); verifyOnline() } else fail(error)
        }
    }

    // ── Activation pending ─────────────────────────────────────────────
    private fun showPending() {
        reset()
        // Read once, so the title, the text and whether the trial button appears all reflect the
        // same state.
        val blocked = ActSession.isBlocked
        add(tv(if (blocked) "Access Blocked" else "Activation Pending", 26f, bold = true,
            color = if (blocked) Color.rgb(255,120,120) else Color.rgb(255,194,111)).apply { gravity = Gravity.CENTER })
        add(tv(if (blocked) "Contact your distributor."
               else "Send these details on WhatsApp. Once your distributor activates you, the watermark is removed.",
            13f, color = Color.rgb(190,207,229)).apply { gravity = Gravity.CENTER })

        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Color.rgb(25,34,47)) }
        }
        // Each row shows the label and its value on two lines within one text view.
        fun row(k: String, v: String) { info.addView(tv("$k\n$v", 15f)) }
        row("Product", "Android Photo Maker v$version")
        row("Name", store.name)
        row("Mobile", store.mobile)
        row("Distributor Mobile", store.distMobile)
        row("Device ID", store.hwid)
        add(info, top = 14)

        // Kept in a field so a manual recheck can update this text; it is replaced every time the
        // pending screen is rebuilt.
        statusLine = tv("Status: ${ActSession.status.uppercase()}", 13f, bold = true,
            color = Color.rgb(255,194,111)).apply { gravity = Gravity.CENTER }
        add(statusLine!!, top = 6)

        add(btn("Share on WhatsApp / பகிர்", Color.rgb(22,157,86), Color.rgb(10,117,75)) { shareWhatsApp() }, dp(54), top = 8)
        add(btn("Check activation status", Color.rgb(45,108,181), Color.rgb(55,85,155)) { verifyOnline(manual = true) }, dp(50), top = 8)
        // Blocked users get no trial option.
        if (!blocked) {
            add(btn("Continue in trial (watermark)", Color.rgb(73,91,123), Color.rgb(51,65,91)) { enterApp() }, dp(50), top = 8)
        }
    }

    /**
     * Null until the pending screen is first shown; the safe call in verifyOnline covers that
     * case.
     */
    private var statusLine: TextView? = null

    /**
     * Tries the business app first, then the regular one, then any handler for the link.
     */
    private fun shareWhatsApp() {
        val text = ActUtil.whatsappText(store.name, store.mobile, store.distMobile, store.hwid, version)
        val uri = Uri.parse(ActUtil.waUrl(text))
        for (pkg in listOf("com.whatsapp.w4b", "com.whatsapp")) {
            try {
                // Throws when the package is not installed, which skips to the next candidate.
                packageManager.getPackageInfo(pkg, 0)
                startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)); return
            } catch (e: Exception) { /* next */ }
        }
        // With neither app installed, the link goes to whatever can open it, such as a browser;
        // the toast appears only if nothing can.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (e: ActivityNotFoundException) { Toast.makeText(this, "WhatsApp not available", Toast.LENGTH_LONG).show() }
    }

    // ── gate ────────────────────────────────────────────────────────────
    /** Refreshes the activation status online; a result of -1 means the server could not be reached. */
    private fun verifyOnline(manual: Boolean = false) {
        // A manual check leaves the pending screen in place instead of showing the progress
        // screen.
        if (!manual) showChecking()
        lifecycleScope.launch {
            // The branches below read ActSession only after this refresh finishes.
            val result = withContext(Dispatchers.IO) { ActFlow.refresh(client, store, machine, version) }
            when {
                // Order matters: an unreachable server is handled before any session state is
                // read.
                result == -1 -> showOffline()
                ActSession.isActive -> enterApp()
                else -> {
                    // Rebuilt first because it replaces statusLine, which the manual branch then
                    // updates.
                    showPending()
                    // A result of 0 on a manual check shows a toast that no record was found; any
                    // other result leaves a note on the status line.
                    if (manual && result == 0) {
                        Toast.makeText(this@ActivationActivity, "Record not found. Ask your distributor.", Toast.LENGTH_LONG).show()
                    } else if (manual) {
                        statusLine?.text = "Status: ${ActSession.status.uppercase()} (not activated yet)"
                    }
                }
            }
        }
    }

    /**
     * Shown while an automatic check runs; it is replaced by whichever screen the result selects.
     */
    private fun showChecking() {
        reset()
        add(tv("Android Photo Maker", 26f, bold = true).apply { gravity = Gravity.CENTER }, top = 60)
        add(tv("Checking this device online… / சரிபார்க்கிறது…", 14f, color = Color.rgb(190,207,229)).apply { gravity = Gravity.CENTER }, top = 14)
        add(ProgressBar(this), dp(48), top = 18)
    }

    private fun showOffline() {
        reset()
        add(tv("Internet connection required", 24f, bold = true, color = Color.rgb(255,120,120))
            .apply { gravity = Gravity.CENTER }, top = 40)
        add(tv("இணைய இணைப்பு தேவை. ஆப் திறக்க ஒவ்வொரு முறையும் இணையம் இருக்க வேண்டும்.", 14f, color = Color.rgb(232,239,246))
            .apply { gravity = Gravity.CENTER }, top = 10)
        add(tv("An internet connection is required every time you open Android Photo Maker. Offline use is not allowed (trial or activated).", 13f, color = Color.rgb(190,207,229))
            .apply { gravity = Gravity.CENTER }, top = 6)
        // Buttons are kept to one line so their text does not wrap.
        add(btn("Retry / மீண்டும்", Color.rgb(45,108,181), Color.rgb(55,85,155)) { verifyOnline() }
            .also { it.maxLines = 1 }, dp(52), top = 18)
        // Opens a support chat with a prefilled message instead of the distributor share text.
        add(btn("WhatsApp 5550100199", Color.rgb(22,157,86), Color.rgb(10,117,75)) { supportWhatsApp() }
            .also { it.maxLines = 1 }, dp(52), top = 8)
        // finishAffinity closes this activity and any below it in the same task.
        add(btn("Exit / வெளியேறு", Color.rgb(73,91,123), Color.rgb(51,65,91)) { finishAffinity() }
            .also { it.maxLines = 1 }, dp(52), top = 8)
        add(tv("Acme Apps", 11f, color = Color.rgb(158,187,204)).apply { gravity = Gravity.CENTER }, top = 14)
    }

    /**
     * Same app lookup and fallback as shareWhatsApp, with a support message carrying the version
     * and device ID.
     */
    private fun supportWhatsApp() {
        val msg = "Acme Apps Support\nProduct: Android Photo Maker (Android) v$version\n" +
            "Issue: No internet / cannot open app\nDevice ID: ${store.hwid}"
        val uri = Uri.parse(ActUtil.waUrl(msg))
        for (pkg in listOf("com.whatsapp.w4b", "com.whatsapp")) {
            try {
                packageManager.getPackageInfo(pkg, 0)
                startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)); return
            } catch (e: Exception) { }
        }
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (e: ActivityNotFoundException) { Toast.makeText(this, "WhatsApp not available", Toast.LENGTH_LONG).show() }
    }

    private fun enterApp() {
        // Without a verified session this returns without navigating, which also applies to the
        // trial button on the pending screen.
        if (!ActSession.verified) return
        // Trial state is refreshed before the main screen starts.
        Trial.refresh(this)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so Back from the main screen does not return here.
        finish()
    }
}
