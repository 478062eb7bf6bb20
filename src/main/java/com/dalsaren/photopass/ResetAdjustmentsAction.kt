/*
 * Restores neutral adjustments (zero brightness and warmth, unit contrast and saturation), then
 * redraws the tool panel and crop view.
 */
package com.dalsaren.photopass

internal class ResetAdjustmentsAction(
    private val photo: PhotoItem,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        photo.brightness = 0f
        photo.contrast = 1f
        photo.saturation = 1f
        photo.warmth = 0f
        activity.renderTool()
        activity.crop.invalidate()
    }
}
