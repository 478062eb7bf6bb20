package com.dalsaren.photopass

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The layout and mask rules the sheet and background jobs rest on. */
class RulesTest {
    @Test fun layoutRowsPagesAndLimits() {
        val passport = PhotoOrder(0, PhotoSize.PASSPORT, 31)
        val layout = LayoutEngine.plan(listOf(passport), Paper.A4, false)
        assertEquals(listOf(30, 1), layout.pages.map { it.size })
        // Five to a row, 2 mm apart, within 3 mm margins at 300 DPI.
        val (first, second, sixth) = listOf(0, 1, 5).map { layout.pages[0][it] }
        assertEquals(Placement(0, 35, 35, 413, 531), first)
        assertEquals(35 + 413 + 24, second.x)
        assertEquals(35 + 531 + 24, sixth.y)

        fun refusal(orders: List<PhotoOrder>, paper: Paper = Paper.A4) =
            assertThrows(IllegalArgumentException::class.java) { LayoutEngine.plan(orders, paper, false) }.message
        assertEquals("Choose 1–500 total photos", refusal(listOf(passport.copy(copies = 300), passport.copy(copies = 201))))
        assertEquals("Copies must be 0–500", refusal(listOf(passport.copy(copies = -1))))
        assertEquals("Invalid photo dimensions", refusal(listOf(PhotoOrder(0, PhotoSize.CUSTOM, 1, 9.0, 45.0))))
        assertEquals("Photo size does not fit this paper/orientation. Choose A4 or a smaller photo.",
            refusal(listOf(PhotoOrder(0, PhotoSize.CUSTOM, 1, 100.0, 150.0)), Paper.MAXI))
    }

    @Test fun maskCleanupDropsSpecksAndFillsEnclosedHoles() {
        // 60 x 60: a foreground block with a one-pixel hole, a lone speck, and a notch open to the edge.
        val w = 60
        val raw = FloatArray(w * w)
        for (y in 10 until 50) for (x in 0 until 40) raw[y * w + x] = 1f
        raw[30 * w + 20] = 0f
        raw[5 * w + 55] = 1f
        raw[30 * w + 0] = 0f
        val clean = MaskRefiner.cleanup(raw, w, w)
        assertEquals(1f, clean[30 * w + 20])
        assertEquals(0f, clean[5 * w + 55])
        assertEquals(0f, clean[30 * w + 0])
        assertArrayEquals(raw.copyOf().also { it[30 * w + 20] = 1f; it[5 * w + 55] = 0f }, clean, 0f)
    }
}
