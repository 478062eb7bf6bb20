/*
 * Puts the mask editor into erase mode and updates the mode label to say so.
 */
package com.dalsaren.photopass

import android.widget.TextView

internal class SetEraseMode(
    private val editor: MaskTouchView,
    private val mode: TextView,
) : () -> Unit {
    override fun invoke() {
        editor.restore = false
        mode.text = "Mode: Erase background"
    }
}
