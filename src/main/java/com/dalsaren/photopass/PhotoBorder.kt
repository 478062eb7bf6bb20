/*
 * Border thickness options around a photo, each with a label and millimetres.
 */
package com.dalsaren.photopass

enum class PhotoBorder(val label: String, val mm: Double) {
    NONE("None", 0.0),
    THIN("Thin · 0.25 mm", 0.25),
    MEDIUM("Medium · 0.5 mm", 0.5),
    THICK("Thick · 1 mm", 1.0)
}
