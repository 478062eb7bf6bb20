/*
 * Stores the border picked by index, then refreshes the tool panel and crop view.
 */
package com.dalsaren.photopass

internal class BorderPicked(
    private val photo: PhotoItem,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        photo.border = PhotoBorder.entries[index]
        activity.renderTool()
        activity.crop.invalidate()
    }
}
