/*
 * Clears the photo's border, resets its color to black, and redraws the tool panel and crop view.
 */
package com.dalsaren.photopass

import android.graphics.Color

internal class NoBorderAction(
    private val photo: PhotoItem,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        photo.border = PhotoBorder.NONE
        photo.borderColor = Color.BLACK
        activity.renderTool()
        activity.crop.invalidate()
    }
}
