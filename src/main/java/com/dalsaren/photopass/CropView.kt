/*
 * Shows one PhotoItem inside a frame shaped like its print size and lets the user pan, pinch-zoom
 * and twist it by touch. These gestures write panX, panY, zoom and rotation straight back into the
 * item. Drawing and gestures both use PhotoRenderer's matrix and geometry for the same frame, so
 * frameBounds runs before either one. After each move the view redraws and calls changed. While
 * comparing is set, the view shows the original and blocks edits.
 */
package com.dalsaren.photopass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

class CropView(context: Context) : View(context) {
    /**
     * Clearing proxySource makes the next draw rebuild the proxy for the new item.
     */
    var photo: PhotoItem? = null
        set(value) { field = value; proxySource = null; invalidate() }
    var showGuides = true
    var gesturesEnabled = true
    var changed: (() -> Unit)? = null
    var comparing = false
        set(value) { field = value; invalidate() }
    private val frame = RectF()
    private var proxy: Bitmap? = null
    private var proxySource: Bitmap? = null
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(101, 220, 208); style = Paint.Style.STROKE; strokeWidth = 2f }
    private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(125, 255, 255, 255); style = Paint.Style.STROKE; strokeWidth = 1f; pathEffect = DashPathEffect(floatArrayOf(8f, 7f), 0f) }
    private var firstId = -1; private var secondId = -1; private var lastX = 0f; private var lastY = 0f; private var lastAngle = 0f; private var lastSpan = 0f; private var lastFocusX = 0f; private var lastFocusY = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) { setMeasuredDimension(resolveSize(400, widthMeasureSpec), resolveSize(400, heightMeasureSpec)) }
    /**
     * Fits the largest frame with the photo's width-to-height ratio inside the view, leaving a 16
     * dp margin on each side, and centres it. Example: a 1000×1000 view at density 1 with a 35×45
     * mm photo gives side = min(968, 968×0.778) ≈ 753, so the frame is about 753×968.
     */
    private fun frameBounds() {
        val photo = photo ?: return
        val margin = 16 * resources.displayMetrics.density
        val ratio = (photo.widthMm / photo.heightMm).toFloat()
        val side = minOf((width - margin * 2).coerceAtLeast(1f), (height - margin * 2).coerceAtLeast(1f) * ratio)
        frame.set((width - side) / 2f, (height - side / ratio) / 2f, (width + side) / 2f, (height + side / ratio) / 2f)
    }
    override fun onDraw(c: Canvas) {
        c.drawColor(Color.rgb(15, 20, 29)); val photo = photo ?: return; frameBounds()
        // The background-removed foreground is shown only when removal is on and the view is not
        // comparing. If the foreground is missing, the original is used.
        val source = if (comparing || !photo.removeBackground) photo.original else photo.foreground ?: photo.original
        // Downscale large sources to a preview proxy of at most 900px on the long side
        if (proxySource !== source) { proxySource = source; val max = maxOf(source.width, source.height); proxy = if (max > 900) Bitmap.createScaledBitmap(source, maxOf(1, source.width * 900 / max), maxOf(1, source.height * 900 / max), true) else source }
        PhotoRenderer.draw(c, photo, frame, proxy, comparing); c.drawRect(frame, outline)
        if (showGuides && !comparing) { c.drawLine(frame.centerX(), frame.top, frame.centerX(), frame.bottom, guide); c.drawLine(frame.left, frame.top + frame.height() * .36f, frame.right, frame.top + frame.height() * .36f, guide)
            c.drawOval(RectF(frame.centerX() - frame.width() * .22f, frame.top + frame.height() * .12f, frame.centerX() + frame.width() * .22f, frame.top + frame.height() * .62f), guide) }
        if (comparing) c.drawText("ORIGINAL", frame.left + 12, frame.top + 28, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 14 * resources.displayMetrics.scaledDensity })
    }
    /**
     * With no photo the touch is not consumed. While gestures are disabled or the view is
     * comparing, the touch is consumed and ignored.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val photo = photo ?: return false
        if (!gesturesEnabled || comparing) return true
        frameBounds()
        when (event.actionMasked) {
            // Stops a scrolling parent from taking the gesture. Clearing secondId makes moves pan
            // with one finger until a second pointer arrives.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); lastX = event.x; lastY = event.y; secondId = -1 }
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount >= 2) initPair(event)
            MotionEvent.ACTION_MOVE -> {
                val first = event.findPointerIndex(firstId); val second = event.findPointerIndex(secondId)
                if (event.pointerCount >= 2 && first >= 0 && second >= 0) {
                    val dx = event.getX(second) - event.getX(first); val dy = event.getY(second) - event.getY(first)
                    val angle = atan2(dy, dx) * 180f / PI.toFloat(); val span = hypot(dx, dy)
                    // Wrap the rotation step into [-180, 180]
                    var delta = angle - lastAngle
                    // Example: going from 170° to -175° gives a raw step of -345, which wraps to
                    // 15.
                    while (delta > 180f) delta -= 360f
                    while (delta < -180f) delta += 360f
                    // This keeps the image point that was under the old midpoint under the new
                    // midpoint. The old midpoint is mapped into image space with the inverse
                    // matrix, then rotation and zoom are applied, then the point is mapped back
                    // with the new matrix. The image is then panned by the distance from where the
                    // point landed to the new midpoint.
                    val point = floatArrayOf(lastFocusX, lastFocusY); Matrix().also { PhotoRenderer.imageMatrix(photo, frame).invert(it) }.mapPoints(point)
                    // Zoom scales by the change in finger distance and is clamped to 1–6. It is
                    // skipped when the last distance is 1 px or less.
                    photo.rotation = normalize(photo.rotation + delta); if (lastSpan > 1f) photo.zoom = (photo.zoom * span / lastSpan).coerceIn(1f, 6f)
                    val focusX = (event.getX(first) + event.getX(second)) / 2f; val focusY = (event.getY(first) + event.getY(second)) / 2f
                    PhotoRenderer.imageMatrix(photo, frame).mapPoints(point); pan(photo, focusX - point[0], focusY - point[1]); lastAngle = angle; lastSpan = span; lastFocusX = focusX; lastFocusY = focusY
                } else if (event.pointerCount == 1) { pan(photo, event.x - lastX, event.y - lastY); lastX = event.x; lastY = event.y }
                invalidate(); changed?.invoke()
            }
            // Assumes two pointers: the pointer that stays is at the other index. Its position
            // becomes the pan anchor, so the next one-finger move does not jump.
            MotionEvent.ACTION_POINTER_UP -> { val remaining = if (event.actionIndex == 0) 1 else 0; lastX = event.getX(remaining); lastY = event.getY(remaining); secondId = -1 }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { secondId = -1; parent?.requestDisallowInterceptTouchEvent(false); performClick() }
        }
        return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
    private fun initPair(event: MotionEvent) {
        firstId = event.getPointerId(0); secondId = event.getPointerId(1)
        lastAngle = atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)) * 180f / PI.toFloat()
        lastSpan = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)); lastFocusX = (event.getX(0) + event.getX(1)) / 2f; lastFocusY = (event.getY(0) + event.getY(1)) / 2f
    }
    /**
     * Rotates the screen drag by the negative of the angle whose cos and sin the geometry gives,
     * so the drag moves the image along its own axes. Each component is divided by its extent to
     * give a pan fraction, clamped to -1 to 1. An axis whose extent is 0.5 or less is left
     * unchanged.
     */
    private fun pan(p: PhotoItem, dx: Float, dy: Float) { val geometry = PhotoRenderer.geometry(p, frame); val lx = geometry.cos * dx + geometry.sin * dy; val ly = -geometry.sin * dx + geometry.cos * dy; if (geometry.extentX > .5f) p.panX = (p.panX + lx / geometry.extentX).coerceIn(-1f, 1f); if (geometry.extentY > .5f) p.panY = (p.panY + ly / geometry.extentY).coerceIn(-1f, 1f) }
    /**
     * Wraps an angle into [-180, 180). 190 gives -170, and -190 gives 170, because Kotlin's %
     * keeps the sign of the dividend.
     */
    companion object { fun normalize(angle: Float): Float { val value = (angle + 180f) % 360f; return (if (value < 0f) value + 360f else value) - 180f } }
}
