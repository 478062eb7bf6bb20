/*
 * Fixed print sizes in millimetres, each with a display label.
 */
package com.dalsaren.photopass

enum class PhotoSize(val label: String, val widthMm: Double, val heightMm: Double) {
    PASSPORT("Passport / பாஸ்போர்ட் · 3.5 × 4.5 cm", 35.0, 45.0),
    STAMP("Stamp / ஸ்டாம்ப் · 2 × 2.5 cm", 20.0, 25.0),
    CUSTOM("Custom", 35.0, 45.0);
}
