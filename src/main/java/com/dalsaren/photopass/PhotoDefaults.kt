/*
 * Carries the settings a photo can pass on. from() copies them out of an existing PhotoItem, and
 * photo() applies them to a new bitmap, so a new photo starts with another photo's settings.
 */
package com.dalsaren.photopass

import android.graphics.Bitmap
import android.graphics.Color

/** 
 * Photo settings taken from an existing photo and applied to new ones.
 */
data class PhotoDefaults(
    val size: PhotoSize = PhotoSize.PASSPORT,
    val copies: Int = 1,
    val border: PhotoBorder = PhotoBorder.NONE,
    val borderColor: Int = Color.BLACK,
    val background: Int = Color.WHITE,
    val customWidthMm: Double = 35.0,
    val customHeightMm: Double = 45.0
) {
    /**
     * Both here and in from(), the copy count is clamped to 1..100, so 0 becomes 1 and 250 becomes
     * 100.
     */
    fun photo(bitmap: Bitmap) = PhotoItem(
        original = bitmap,
        size = size,
        copies = copies.coerceIn(1, 100),
        background = background,
        border = border,
        borderColor = borderColor,
        customWidthMm = customWidthMm,
        customHeightMm = customHeightMm
    )
    
    companion object {
        // Arguments are passed by position, so their order must match the constructor's parameter
        // order.
        fun from(p: PhotoItem) = PhotoDefaults(
            p.size,
            p.copies.coerceIn(1, 100),
            p.border,
            p.borderColor,
            p.background,
            p.customWidthMm,
            p.customHeightMm
        )
    }
}
