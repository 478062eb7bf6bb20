/*
 * Puts the item back to no rotation, zoom 1, no pan and no flip, then refreshes the tool and the
 * crop view.
 */
package com.dalsaren.photopass

internal class ResetAction(
    private val item: PhotoItem,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        item.rotation = 0f
        item.zoom = 1f
        item.panX = 0f
        item.panY = 0f
        item.flipX = false
        activity.renderTool()
        activity.crop.invalidate()
    }
}
