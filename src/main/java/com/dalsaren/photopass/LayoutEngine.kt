/*
 * Converts millimetres to 300 dpi pixels and packs photo copies onto sheets in reading order: left
 * to right in rows, rows top to bottom, and a new sheet when a row no longer fits. Sizes are
 * checked per order as the loop reaches it. The result is a SheetLayout with one placement list
 * per sheet.
 */
package com.dalsaren.photopass

import kotlin.math.max
import kotlin.math.roundToInt

object LayoutEngine {
    const val DPI = 300

    /**
     * For example, 35 mm gives 35 * 300 / 25.4 = 413.4, which rounds to 413 px. The 3 mm margin is
     * 35 px and the 2 mm gap is 24 px.
     */
    fun px(mm: Double): Int = (mm * DPI / 25.4).roundToInt()

    fun plan(orders: List<PhotoOrder>, paper: Paper, landscape: Boolean): SheetLayout {
        require(orders.all { it.copies in 0..500 }) { "Copies must be 0–500" }
        require(orders.sumOf { it.copies } in 1..500) { "Choose 1–500 total photos" }
        val width = px(if (landscape) paper.heightMm else paper.widthMm)
        val height = px(if (landscape) paper.widthMm else paper.heightMm)
        val margin = px(3.0)
        val gap = px(2.0)
        // Starts with one empty sheet so that sheets.last() always has a target.
        val sheets = mutableListOf(mutableListOf<Placement>())
        var x = margin
        var y = margin
        // Height of the tallest photo in the current row, which sets the next row's offset when
        // sizes are mixed.
        var lowest = 0

        for (order in orders) {
            require(order.widthMm in 10.0..100.0 && order.heightMm in 10.0..150.0) {
                "Invalid photo dimensions"
            }
            val w = px(order.widthMm)
            val h = px(order.heightMm)
            // Guarantees that an empty row and a fresh sheet can each hold this photo.
            require(w <= width - margin * 2 && h <= height - margin * 2) {
                "Photo size does not fit this paper/orientation. Choose A4 or a smaller photo."
            }
            repeat(order.copies) {
                // Wraps the row first. The vertical check then starts a new sheet if the wrapped
                // row overflows.
                if (x + w > width - margin) {
                    x = margin
                    y += lowest + gap
                    lowest = 0
                }
                if (y + h > height - margin) {
                    sheets.add(mutableListOf())
                    x = margin
                    y = margin
                    lowest = 0
                }
                sheets.last() += Placement(order.index, x, y, w, h)
                x += w + gap
                lowest = max(lowest, h)
            }
        }
        return SheetLayout(width, height, sheets)
    }
}
