/*
 * Turns the item a further 90 degrees, normalised by CropView, then refreshes the tool and the
 * crop view.
 */
package com.dalsaren.photopass

internal class RotateAction(
    private val item: PhotoItem,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        item.rotation = CropView.normalize(item.rotation + 90f)
        activity.renderTool()
        activity.crop.invalidate()
    }
}
