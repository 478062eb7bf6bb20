/*
 * Print request for one indexed photo; dimensions default to its preset's millimetres.
 */
package com.dalsaren.photopass

data class PhotoOrder(
    val index: Int,
    val size: PhotoSize,
    val copies: Int,
    val widthMm: Double = size.widthMm,
    val heightMm: Double = size.heightMm,
)
