/*
 * Printable paper sizes, each with a display label and dimensions in millimetres.
 */
package com.dalsaren.photopass

enum class Paper(val label: String, val widthMm: Double, val heightMm: Double) {
    A4("A4 · 210 × 297 mm", 210.0, 297.0),
    MAXI("Maxi · 4 × 6 inch", 101.6, 152.4)
}
