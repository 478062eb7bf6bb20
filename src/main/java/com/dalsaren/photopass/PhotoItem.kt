/*
 * Holds one source bitmap with its mutable edit and print settings, and resolves print size in
 * millimetres from the preset or the custom fields.
 */
package com.dalsaren.photopass

import android.graphics.Bitmap
import android.graphics.Color

data class PhotoItem(
    val original: Bitmap,
    var foreground: Bitmap? = null,
    var removeBackground: Boolean = false,
    var background: Int = Color.WHITE,
    var size: PhotoSize = PhotoSize.PASSPORT,
    var copies: Int = 1,
    var zoom: Float = 1f,
    var panX: Float = 0f,
    var panY: Float = 0f,
    var rotation: Float = 0f,
    var flipX: Boolean = false,
    var brightness: Float = 0f,
    var contrast: Float = 1f,
    var saturation: Float = 1f,
    var warmth: Float = 0f,
    var border: PhotoBorder = PhotoBorder.NONE,
    var borderColor: Int = Color.BLACK,
    var customWidthMm: Double = 35.0,
    var customHeightMm: Double = 45.0,
) {
    /**
     * Custom fields take effect only when size is CUSTOM; with any other preset, editing
     * customWidthMm and customHeightMm leaves the result unchanged.
     */
    val widthMm: Double
        get() = if (size == PhotoSize.CUSTOM) customWidthMm else size.widthMm

    val heightMm: Double
        get() = if (size == PhotoSize.CUSTOM) customHeightMm else size.heightMm
}
