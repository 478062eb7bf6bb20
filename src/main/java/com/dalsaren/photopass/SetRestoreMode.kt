/*
 * Puts the mask editor into restore mode and updates the mode label to say so.
 */
package com.dalsaren.photopass

import android.widget.TextView

internal class SetRestoreMode(
    private val editor: MaskTouchView,
    private val mode: TextView,
) : () -> Unit {
    override fun invoke() {
        editor.restore = true
        mode.text = "Mode: Restore original photo"
    }
}
