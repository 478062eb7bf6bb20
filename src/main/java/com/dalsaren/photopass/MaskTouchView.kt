/*
 * Shows an editable copy of a cut-out photo, fitted over a background colour, and lets the user
 * paint its alpha with a round brush. Touches map from view coordinates to bitmap pixels through
 * the rect that onDraw computes, so dabs do nothing until a draw has happened. Each stroke first
 * pushes an alpha snapshot onto a history capped at six. undo() rebuilds pixels from the
 * original's RGB plus the saved alpha. Erasing drives alpha toward 0, and restoring drives it
 * toward the original's alpha.
 */
package com.dalsaren.photopass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.util.ArrayDeque
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class MaskTouchView(context: Context, private val original: Bitmap, foreground: Bitmap, private val bg: Int) : View(context) {
    /**
     * Mutable working copy. Edits and undo take their RGB from original and change only the alpha
     * here.
     */
    val edited: Bitmap = foreground.copy(Bitmap.Config.ARGB_8888, true)
    /** false removes background; true restores foreground from original. */
    var restore = false
    var brushDp = 28f
    /**
     * One alpha byte per pixel for each stroke, oldest first.
     */
    private val history = ArrayDeque<ByteArray>()
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG); private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xff14676e.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f }
    private var lastX = 0f; private var lastY = 0f; private var pointerX = -1f; private var pointerY = -1f
    /**
     * Keeps only each pixel's top byte. Pixels are read row by row, so only a single row buffer is
     * allocated.
     */
    private fun alphaSnapshot(): ByteArray {
        val row = IntArray(edited.width); val out = ByteArray(row.size * edited.height)
        for (y in 0 until edited.height) {
            edited.getPixels(row, 0, edited.width, 0, y, edited.width, 1)
            for (x in row.indices) out[y * row.size + x] = (row[x] ushr 24).toByte()
        }
        return out
    }
    fun undo() {
        if (history.isEmpty()) return
        // Drops the newest snapshot, which is the state before the latest stroke.
        val alpha = history.removeLast(); val row = IntArray(edited.width)
        for (y in 0 until edited.height) {
            original.getPixels(row, 0, edited.width, 0, y, edited.width, 1)
            // Combines the original's RGB with the saved alpha. The "and 255" undoes the sign
            // extension of the byte.
            for (x in row.indices) row[x] = (row[x] and 0xffffff) or ((alpha[y * row.size + x].toInt() and 255) shl 24)
            edited.setPixels(row, 0, edited.width, 0, y, edited.width, 1)
        }
        invalidate()
    }
    override fun performClick(): Boolean { super.performClick(); return true }
    override fun onDraw(c: Canvas) {
        c.drawColor(Color.rgb(221, 230, 234))
        // Fit-inside scale: a 600×800 bitmap in a 1080×1200 view gives min(1.8, 1.5) = 1.5,
        // centred as a 900×1200 rect with left 90.
        val scale = min(width.toFloat() / edited.width, height.toFloat() / edited.height)
        rect.set((width-edited.width*scale)/2, (height-edited.height*scale)/2, (width+edited.width*scale)/2, (height+edited.height*scale)/2)
        paint.color = bg; c.drawRect(rect, paint); c.drawBitmap(edited, null, rect, paint)
        if (pointerX >= 0) c.drawCircle(pointerX, pointerY, brushDp * resources.displayMetrics.density / 2, ring)
    }
    private fun dab(vx: Float, vy: Float) {
        // Skips the dab while rect is still empty, before the first draw.
        val scale = rect.width() / edited.width; if (scale <= 0f) return
        val ix = (vx - rect.left) / scale; val iy = (vy - rect.top) / scale
        // The brush diameter in dp is converted to view pixels, halved, and then scaled into
        // bitmap pixels.
        val radius = brushDp * resources.displayMetrics.density / 2 / scale
        val l = max(0, floor(ix - radius).toInt()); val t = max(0, floor(iy - radius).toInt())
        val r = minOf(edited.width, ceil(ix + radius).toInt()); val b = minOf(edited.height, ceil(iy + radius).toInt())
        if (r <= l || b <= t) return
        val w = r - l; val h = b - t; val px = IntArray(w * h); val src = IntArray(px.size)
        edited.getPixels(px, 0, w, l, t, w, h); original.getPixels(src, 0, w, l, t, w, h)
        for (y in t until b) for (x in l until r) {
            val d = sqrt((x - ix) * (x - ix) + (y - iy) * (y - iy)) / radius
            if (d > 1f) continue
            // Full strength in the inner 78% of the radius, then fading linearly to 0 at the edge;
            // d 0.89 gives weight 0.5.
            val weight = ((1f - d) / .22f).coerceIn(0f, 1f); val i = (y - t) * w + x - l
            val current = px[i] ushr 24; val desired = if (restore) src[i] ushr 24 else 0
            val alpha = (current + (desired - current) * weight).roundToInt()
            // RGB is reset from original, so restored pixels get their true colours back.
            px[i] = (alpha shl 24) or (src[i] and 0xffffff)
        }
        edited.setPixels(px, 0, w, l, t, w, h)
    }
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches outside the picture are declined, so no snapshot is pushed for them.
                if (!rect.contains(e.x, e.y)) return false
                parent?.requestDisallowInterceptTouchEvent(true)
                // The snapshot is taken before the first dab, so undo returns to the state before
                // the stroke.
                if (history.size == 6) history.removeFirst(); history.addLast(alphaSnapshot())
                lastX = e.x; lastY = e.y; dab(e.x, e.y); pointerX = e.x; pointerY = e.y; invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                val distance = hypot(e.x - lastX, e.y - lastY)
                // Dabs are spaced at most a third of the brush radius apart so fast moves leave no
                // gaps: 28 dp at density 3 is 84 px, giving a 14 px spacing, so a 50 px move makes
                // 4 dabs.
                val steps = max(1, ceil(distance / max(1f, brushDp * resources.displayMetrics.density / 6)).toInt())
                for (step in 1..steps) dab(lastX + (e.x-lastX) * step / steps, lastY + (e.y-lastY) * step / steps)
                lastX = e.x; lastY = e.y; pointerX = e.x; pointerY = e.y; invalidate(); return true
            }
            // Hides the ring and lets the parent intercept touches again.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { pointerX = -1f; pointerY = -1f; parent?.requestDisallowInterceptTouchEvent(false); performClick(); invalidate(); return true }
            else -> { pointerX = e.x; pointerY = e.y; invalidate(); return true }
        }
    }
}
