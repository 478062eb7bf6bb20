/*
 * Callback storing a picked background color on the photo.
 */
package com.dalsaren.photopass

internal class BackgroundPicked(private val photo: PhotoItem) : (Int) -> Unit {
    override fun invoke(color: Int) {
        photo.background = color
        // Background removal is switched on only when a foreground exists.
        if (photo.foreground != null) photo.removeBackground = true
    }
}
