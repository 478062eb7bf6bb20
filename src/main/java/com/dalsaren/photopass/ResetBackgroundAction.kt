/*
 * Turns background removal off, resets the background to white, and redraws the tool panel and
 * crop view.
 */
package com.dalsaren.photopass

import android.graphics.Color

internal class ResetBackgroundAction(
    private val photo: PhotoItem,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        photo.removeBackground = false
        photo.background = Color.WHITE
        activity.renderTool()
        activity.crop.invalidate()
    }
}
