/*
 * Turns a low-resolution soft segmentation mask into a full-size ARGB bitmap whose alpha cuts the
 * subject out of the photo. refine() first runs cleanup() on the mask. For each output pixel it
 * then samples the mask bilinearly through sample() and, where the value is uncertain, blends it
 * with a color-weighted 3×3 neighbourhood. A smoothstep feather turns the result into alpha over
 * the photo's own RGB. Masks are row-major w×h floats, and 0.5 splits foreground from background.
 */
package com.dalsaren.photopass

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object MaskRefiner {
    /** Small speckles and small background holes entirely inside the foreground are cleaned. */
    fun cleanup(raw: FloatArray, w: Int, h: Int): FloatArray {
        // The mask must hold exactly one value per cell. The other checks read raw, not clean, so
        // an edit never changes how a later component is classified.
        require(raw.size == w * h)
        val clean = raw.copyOf()
        val visited = BooleanArray(raw.size)
        val stack = IntArray(raw.size)
        // Size limits scale with mask area: a 256×256 mask (65536 cells) gives islandMax 36 and
        // holeMax 21, and max keeps both at least 2 on tiny masks.
        val islandMax = max(2, raw.size / 1800)
        val holeMax = max(2, raw.size / 3000)
        // Each unvisited cell seeds a 4-connected fill of cells on its side of 0.5. stack serves
        // as the fill queue and as the component's member list, and it can hold every cell because
        // each cell is added once.
        for (start in raw.indices) {
            if (visited[start]) continue
            val foreground = raw[start] >= 0.5f
            var count = 0
            var touchesBorder = false
            fun add(index: Int) {
                if (visited[index] || raw[index] >= 0.5f != foreground) return
                visited[index] = true
                stack[count++] = index
            }
            add(start)
            var head = 0
            while (head < count) {
                val index = stack[head++]
                val x = index % w
                val y = index / w
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) touchesBorder = true
                if (x > 0) add(index - 1)
                if (x < w - 1) add(index + 1)
                if (y > 0) add(index - w)
                if (y < h - 1) add(index + w)
            }
            // Foreground islands no larger than islandMax are erased. Background holes are filled
            // only if they don't reach the border, so open background at the edges stays.
            if (foreground && count <= islandMax) {
                for (index in 0 until count) clean[stack[index]] = 0f
            }
            if (!foreground && !touchesBorder && count <= holeMax) {
                for (index in 0 until count) clean[stack[index]] = 1f
            }
        }
        return clean
    }

    /** Guided upsampling in the transition band using mask distance and local color, then a smoothstep feather. */
    fun refine(bitmap: Bitmap, raw: FloatArray, mw: Int, mh: Int): Bitmap {
        val cleaned = cleanup(raw, mw, mh)
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val output = IntArray(pixels.size)
        val scaleX = width.toFloat() / mw
        val scaleY = height.toFloat() / mh
        val radius = 1
        for (y in 0 until height) for (x in 0 until width) {
            val index = y * width + x
            val c = pixels[index]
            // Maps pixel centres to mask coordinates. With mask width 256 and bitmap width 1024,
            // scaleX is 4, so x 0 gives sx -0.375, which sample() clamps to 0.
            val sx = (x + 0.5f) / scaleX - 0.5f
            val sy = (y + 0.5f) / scaleY - 0.5f
            val rough = sample(mw, mh, cleaned, sx, sy)
            // Only uncertain values get the color-guided blend; values near 0 or 1 pass through
            // unchanged.
            val refined = if (rough >= 0.015f && rough <= 0.985f) {
                var sum = 0f; var weight = 0f
                val cx = sx.roundToInt(); val cy = sy.roundToInt()
                val red = c shr 16 and 255; val green = c shr 8 and 255; val blue = c and 255
                for (dy in -radius..radius) for (dx in -radius..radius) {
                    val nx = (cx + dx).coerceIn(0, mw - 1)
                    val ny = (cy + dy).coerceIn(0, mh - 1)
                    // The colour of each neighbouring mask cell is read from the bitmap pixel at
                    // that cell's centre.
                    val ox = ((nx + .5f) * scaleX).toInt().coerceIn(0, width - 1)
                    val oy = ((ny + .5f) * scaleY).toInt().coerceIn(0, height - 1)
                    val s = pixels[oy * width + ox]
                    val dr = red - (s shr 16 and 255)
                    val dg = green - (s shr 8 and 255)
                    val db = blue - (s and 255)
                    val spatial = 1f + (sx - nx).pow(2) + (sy - ny).pow(2)
                    // Weight falls with squared mask-space distance and with squared RGB
                    // difference over 900, so a neighbour 30 levels off in one channel halves the
                    // color term.
                    val color = 1f + (dr * dr + dg * dg + db * db) / 900f
                    val w = 1f / spatial / color
                    sum += cleaned[ny * mw + nx] * w; weight += w
                }
                rough * .25f + sum / weight * .75f
            } else rough
            // Values at or below 0.08 become fully transparent and those at or above 0.92 fully
            // opaque; the smoothstep eases the ramp between them.
            val alpha = ((refined - .08f) / .84f).coerceIn(0f, 1f)
            val smooth = alpha * alpha * (3 - 2 * alpha)
            output[index] = ((smooth * 255).roundToInt() shl 24) or (c and 0xffffff)
        }
        return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Bilinear interpolation that clamps the point to the grid and clamps the far neighbours to
     * the last column and row.
     */
    private fun sample(mw: Int, mh: Int, mask: FloatArray, x: Float, y: Float): Float {
        val fx = x.coerceIn(0f, (mw - 1).toFloat())
        val fy = y.coerceIn(0f, (mh - 1).toFloat())
        val x0 = fx.toInt(); val y0 = fy.toInt()
        val x1 = min(x0 + 1, mw - 1); val y1 = min(y0 + 1, mh - 1)
        val tx = fx - x0; val ty = fy - y0
        val a = mask[y0 * mw + x0] * (1 - tx) + mask[y0 * mw + x1] * tx
        val b = mask[y1 * mw + x0] * (1 - tx) + mask[y1 * mw + x1] * tx
        return a * (1 - ty) + b * ty
    }
}
