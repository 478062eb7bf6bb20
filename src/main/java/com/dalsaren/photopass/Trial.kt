/*
 * Decides whether output carries a trial watermark, and draws that watermark. refresh sets the
 * flag from ActSession.isActive, so it must run before watermark is read. drawWatermark tiles a
 * tilted, translucent red caption across a canvas.
 */
package com.dalsaren.photopass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/** Trial gate: shows a watermark unless an activation session is active. */
object Trial {
    @Volatile var watermark = false

    fun refresh(ctx: Context) {
        watermark = !ActSession.isActive
    }

    fun drawWatermark(c: Canvas, width: Int, height: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(70, 200, 0, 0)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = width / 14f
            textAlign = Paint.Align.CENTER
        }
        c.save()
        // Rotating about the centre would leave the corners bare, so the rows run from -height to
        // 2 * height, spaced 3.2 text sizes apart.
        c.rotate(-30f, width / 2f, height / 2f)
        val step = p.textSize * 3.2f
        var y = -height.toFloat()
        while (y < height * 2f) {
            c.drawText("ANDROID PHOTO MAKER - TRIAL", width / 2f, y, p)
            y += step
        }
        c.restore()
    }
}
