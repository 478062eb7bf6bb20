/*
 * Renders a PhotoItem into a frame rectangle and lays out whole sheets of them. geometry finds the
 * cover scale and the room left for panning after rotation. imageMatrix turns that into a
 * bitmap-to-canvas transform, which imageBounds and draw both reuse, so the reported bounds match
 * what is painted. draw clips to the frame, fills the background, paints the chosen bitmap through
 * colorFilter unless originalMode is set, and then strokes an optional border. drawSheet calls
 * draw for each placement on a page.
 */
package com.dalsaren.photopass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object PhotoRenderer {
    /** Color/tone filter built from the photo's saturation, contrast, brightness and warmth. */
    fun colorFilter(p: PhotoItem): ColorMatrixColorFilter {
        val cm = ColorMatrix().apply { setSaturation(p.saturation) }
        val c = p.contrast
        // The 128 × (1 − c) term keeps mid-grey fixed under contrast: with c = 1.5 and brightness
        // 0, b = −64, so 128 maps to 1.5 × 128 − 64 = 128.
        val b = p.brightness * 255f + (128f * (1f - c))
        val warmth = p.warmth * 38f
        // This matrix is applied after the saturation step. Warmth raises the red offset and
        // lowers the blue offset, leaving green and alpha as they are.
        cm.postConcat(
            ColorMatrix(
                floatArrayOf(
                    c, 0f, 0f, 0f, b + warmth,
                    0f, c, 0f, 0f, b,
                    0f, 0f, c, 0f, b - warmth,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
        return ColorMatrixColorFilter(cm)
    }

    data class Geometry(
        val scale: Float,
        val extentX: Float,
        val extentY: Float,
        val cos: Float,
        val sin: Float,
    )

    /**
     * The scale is the smallest that covers the frame's rotated bounding box, and zoom below 1
     * counts as 1. extentX and extentY are half the overflow, which is the room pan may use. For
     * example, a 100×100 frame with no rotation and a 200×400 original gives scale max(0.5, 0.25)
     * = 0.5, extentX 0 and extentY 50.
     */
    fun geometry(p: PhotoItem, frame: RectF): Geometry {
        val radians = Math.toRadians(p.rotation.toDouble())
        val cos = cos(radians).toFloat()
        val sin = sin(radians).toFloat()
        val rotatedWidth = frame.width() * abs(cos) + frame.height() * abs(sin)
        val rotatedHeight = frame.width() * abs(sin) + frame.height() * abs(cos)
        val scale = max(
            rotatedWidth / p.original.width,
            rotatedHeight / p.original.height
        ) * p.zoom.coerceAtLeast(1f)
        val scaledWidth = p.original.width * scale
        val scaledHeight = p.original.height * scale
        return Geometry(
            scale = scale,
            extentX = max(0f, (scaledWidth - rotatedWidth) / 2f),
            extentY = max(0f, (scaledHeight - rotatedHeight) / 2f),
            cos = cos,
            sin = sin,
        )
    }

    /**
     * The steps are: centre the bitmap on the origin, scale it (a negative X scale mirrors it),
     * rotate it, then move it to the frame centre. Pan is clamped to ±1 of the extents and rotated
     * by the same angle, so it moves along the image's own axes.
     */
    fun imageMatrix(p: PhotoItem, frame: RectF): Matrix {
        val g = geometry(p, frame)
        val panX = p.panX.coerceIn(-1f, 1f) * g.extentX
        val panY = p.panY.coerceIn(-1f, 1f) * g.extentY
        val scaleX = if (p.flipX) -g.scale else g.scale
        return Matrix().apply {
            postTranslate(-p.original.width / 2f, -p.original.height / 2f)
            postScale(scaleX, g.scale)
            postRotate(p.rotation)
            postTranslate(
                frame.centerX() + panX * g.cos - panY * g.sin,
                frame.centerY() + panX * g.sin + panY * g.cos
            )
        }
    }

    /**
     * mapRect returns the axis-aligned box around the rotated image.
     */
    fun imageBounds(p: PhotoItem, frame: RectF): RectF {
        val bounds = RectF(0f, 0f, p.original.width.toFloat(), p.original.height.toFloat())
        imageMatrix(p, frame).mapRect(bounds)
        return bounds
    }

    /** Draws one photo into [frame] on [canvas], using [preview] as the source bitmap when given. */
    fun draw(
        canvas: Canvas,
        p: PhotoItem,
        frame: RectF,
        preview: Bitmap? = null,
        originalMode: Boolean = false,
    ) {
        canvas.save()
        canvas.clipRect(frame)
        canvas.drawColor(p.background)

        // A preview always wins. Otherwise the foreground is used only when background removal is
        // on and originalMode is off, falling back to the original.
        val subject = preview ?: if (!originalMode && p.removeBackground) {
            p.foreground ?: p.original
        } else {
            p.original
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            if (!originalMode) {
                colorFilter = this@PhotoRenderer.colorFilter(p)
            }
        }
        canvas.save()
        canvas.concat(imageMatrix(p, frame))
        // The destination uses the original's size, so a subject of any resolution fills the
        // footprint that the matrix expects.
        canvas.drawBitmap(
            subject,
            null,
            RectF(0f, 0f, p.original.width.toFloat(), p.original.height.toFloat()),
            paint
        )
        // The two restores undo the matrix and then the clip, so the border is drawn in plain
        // frame coordinates.
        canvas.restore()
        canvas.restore()

        if (originalMode || p.border == PhotoBorder.NONE) {
            return
        }
        // Converts millimetres to pixels using the frame's width: a 1 mm border on a 35 mm wide
        // photo in a 350 px frame gives 10 px.
        val stroke = (p.border.mm / p.widthMm * frame.width()).toFloat()
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = p.borderColor
            style = Paint.Style.STROKE
            strokeWidth = stroke
        }
        // A stroke is centred on its path, so insetting by half the width keeps the border inside
        // the frame.
        val inset = RectF(frame).apply { inset(stroke / 2f, stroke / 2f) }
        canvas.drawRect(inset, borderPaint)
    }

    /** Draws a sheet page (grid + optional cut marks). */
    fun drawSheet(canvas: Canvas, layout: SheetLayout, page: Int, photos: List<PhotoItem>, cuts: Boolean) {
        canvas.drawColor(Color.WHITE)
        val cutPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(155, 155, 155)
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        for (placement in layout.pages[page]) {
            val frame = RectF(
                placement.x.toFloat(),
                placement.y.toFloat(),
                (placement.x + placement.width).toFloat(),
                (placement.y + placement.height).toFloat()
            )
            draw(canvas, photos[placement.photoIndex], frame)
            if (cuts) {
                // At each corner, two lines extend outward along the frame edges, starting 2 px
                // from the corner.
                val length = LayoutEngine.px(0.7).toFloat()
                for (x in floatArrayOf(frame.left, frame.right)) {
                    for (y in floatArrayOf(frame.top, frame.bottom)) {
                        val sx = if (x == frame.left) -1 else 1
                        val sy = if (y == frame.top) -1 else 1
                        canvas.drawLine(x + 2f * sx, y, x + length * sx, y, cutPaint)
                        canvas.drawLine(x, y + 2f * sy, x, y + length * sy, cutPaint)
                    }
                }
            }
        }
        // Drawn last, over every photo on the page.
        if (Trial.watermark) Trial.drawWatermark(canvas, layout.width, layout.height)
    }
}
