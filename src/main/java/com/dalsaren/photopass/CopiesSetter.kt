/*
 * Stores the chosen copy count on the item, then refreshes the activity's summary to match.
 */
package com.dalsaren.photopass

internal class CopiesSetter(
    private val item: PhotoItem,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(copies: Int) {
        item.copies = copies
        activity.updateSummary()
    }
}
