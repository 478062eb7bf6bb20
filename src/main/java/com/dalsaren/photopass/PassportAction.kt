/*
 * Switches the item to passport size with a single copy, then refreshes the tool, the crop view
 * and the summary.
 */
package com.dalsaren.photopass

internal class PassportAction(
    private val item: PhotoItem,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        item.size = PhotoSize.PASSPORT
        item.copies = 1
        activity.renderTool()
        activity.crop.invalidate()
        activity.updateSummary()
    }
}
