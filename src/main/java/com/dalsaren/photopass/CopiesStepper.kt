/*
 * Builds a horizontal "Copies" control: minus and plus buttons sit around a value button, and the
 * count is kept between 1 and 100. Pressing a button steps once straight away, and while the
 * button is held a main-thread handler repeats the step. Each real change updates the display and
 * calls changed. Tapping the value calls edit.
 */
package com.dalsaren.photopass

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton

class CopiesStepper(context: Context, initial: Int, private val changed: (Int) -> Unit, private val edit: () -> Unit) : LinearLayout(context) {
    /**
     * The starting value is clamped, so 0 becomes 1 and 250 becomes 100.
     */
    var count = initial.coerceIn(1, 100)
        private set
    private val handler = Handler(Looper.getMainLooper())
    private val minus = key("−", "Decrease copies", Color.rgb(83, 69, 190))
    private val value = key(count.toString(), "Enter copies count", Color.rgb(37, 49, 66)).apply { textSize = 16f }
    private val plus = key("+", "Increase copies", Color.rgb(10, 133, 111))
    private var direction = 0
    private var held = false
    /**
     * Reschedules itself every 90 ms while held is true. step may clear held at a limit, so the
     * second check ends the loop there.
     */
    private val repeat = object : Runnable { override fun run() { if (held) { step(direction); if (held) handler.postDelayed(this, 90L) } } }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply { text = "Copies"; textSize = 10f; gravity = Gravity.CENTER_VERTICAL; setTextColor(Color.WHITE) }, LayoutParams(dp(39), LayoutParams.MATCH_PARENT))
        addView(minus, LayoutParams(dp(36), dp(32)))
        addView(value, LayoutParams(dp(42), dp(32)).apply { setMargins(dp(3), 0, dp(3), 0) })
        addView(plus, LayoutParams(dp(36), dp(32)))
        value.setOnClickListener { edit() }
        bind(minus, -1); bind(plus, 1); refresh()
    }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun key(label: String, description: String, color: Int) = MaterialButton(context).apply {
        text = label; textSize = 19f; isAllCaps = false; maxLines = 1; minimumHeight = 0; minHeight = 0; minWidth = 0; minimumWidth = 0; setPadding(0, 0, 0, 0)
        insetTop = 0; insetBottom = 0; cornerRadius = dp(9); backgroundTintList = ColorStateList.valueOf(color)
        setTextColor(Color.WHITE); contentDescription = description
    }
    private fun bind(button: MaterialButton, delta: Int) {
        button.setOnClickListener { step(delta) }
        button.setOnTouchListener { view, event -> when (event.actionMasked) {
            // performClick runs the click listener, so one step happens on press. Repeating starts
            // 400 ms later unless that step already reached a limit. Holding plus from 1 gives 2
            // at once, 3 at 400 ms, then one more every 90 ms.
            MotionEvent.ACTION_DOWN -> { held = true; direction = delta; view.isPressed = true; view.performClick(); if (held) handler.postDelayed(repeat, 400L) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { stop(); view.isPressed = false }
        }; true }
    }
    /**
     * Only a real change refreshes the display and notifies, so a step at a limit does nothing.
     * Reaching 1 while decreasing, or 100 while increasing, ends any repeat.
     */
    private fun step(delta: Int) { val next = (count + delta).coerceIn(1, 100); if (next != count) { count = next; refresh(); changed(count) }; if (count == 1 && delta < 0 || count == 100 && delta > 0) stop() }
    private fun refresh() { value.text = count.toString(); minus.isEnabled = count > 1; plus.isEnabled = count < 100; minus.alpha = if (minus.isEnabled) 1f else 0.4f; plus.alpha = if (plus.isEnabled) 1f else 0.4f }
    private fun stop() { held = false; handler.removeCallbacks(repeat) }
    /**
     * Removes any pending repeat so it cannot keep firing after the view is detached.
     */
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
}
