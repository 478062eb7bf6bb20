/*
 * Toggles horizontal mirroring of the item, then redraws the crop view to show it.
 */
package com.dalsaren.photopass

internal class FlipAction(
    private val item: PhotoItem,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        item.flipX = !item.flipX
        activity.crop.invalidate()
    }
}
