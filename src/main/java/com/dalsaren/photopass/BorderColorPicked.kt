/*
 * Callback storing a picked color as the photo's border color.
 */
package com.dalsaren.photopass

internal class BorderColorPicked(private val photo: PhotoItem) : (Int) -> Unit {
    override fun invoke(color: Int) {
        photo.borderColor = color
    }
}
