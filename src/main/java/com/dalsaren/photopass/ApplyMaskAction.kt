/*
 * Commits the mask editor's edited image as the item's foreground, turns background removal on,
 * closes the dialog and rebuilds the screen.
 */
package com.dalsaren.photopass

import android.app.Dialog

internal class ApplyMaskAction(
    private val item: PhotoItem,
    private val editor: MaskTouchView,
    private val dialog: Dialog,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        item.foreground = editor.edited
        item.removeBackground = true
        dialog.dismiss()
        activity.buildUi()
    }
}
