/*
 * Draws a fixed welcome illustration in a 360 by 250 design space, scaled evenly and centred in
 * whatever size the view has. One shared Paint is set up again for each shape, so each gradient
 * fill is followed by clearing the shader before solid colours are used.
 */
package com.dalsaren.photopass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Welcome illustration: background glow, photo card and camera. */
class WelcomeArtView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        // The smaller ratio keeps the whole design visible without stretching it; a 720 by 250
        // view gives min(2.0, 1.0) = 1.0.
        val scale = minOf(width / 360f, height / 250f)
        c.save()
        // This centres the leftover space; in that example x shifts by (720 - 360) / 2 = 180 and y
        // by 0.
        c.translate((width - 360 * scale) / 2f, (height - 250 * scale) / 2f)
        c.scale(scale, scale)

        // calm background glow
        p.shader = RadialGradient(180f, 120f, 170f,
            intArrayOf(Color.rgb(37, 69, 124), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        c.drawOval(RectF(6f, -10f, 354f, 260f), p)
        // A shader that is still set overrides the paint colour, so it is cleared before the flat
        // translucent circles are drawn.
        p.shader = null
        p.color = Color.argb(40, 138, 159, 255)
        c.drawCircle(61f, 72f, 37f, p)
        c.drawCircle(299f, 177f, 24f, p)

        // photo card with portrait
        c.save()
        // This tilts only the card, around roughly its centre; the matching restore below returns
        // to the unrotated space for the camera.
        c.rotate(-9f, 170f, 126f)
        p.shader = LinearGradient(45f, 50f, 300f, 210f, Color.rgb(91, 102, 241),
            Color.rgb(34, 190, 193), Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(42f, 43f, 305f, 215f), 23f, 23f, p)
        p.shader = null
        p.color = Color.WHITE
        c.drawRoundRect(RectF(53f, 55f, 293f, 202f), 16f, 16f, p)
        p.color = Color.rgb(222, 235, 255)
        c.drawRoundRect(RectF(67f, 72f, 157f, 184f), 10f, 10f, p)
        p.color = Color.rgb(82, 104, 183)
        c.drawCircle(112f, 108f, 20f, p)
        c.drawRoundRect(RectF(80f, 136f, 144f, 179f), 17f, 17f, p)
        p.color = Color.rgb(57, 83, 137)
        c.drawRoundRect(RectF(175f, 83f, 266f, 92f), 4f, 4f, p)
        p.color = Color.rgb(180, 198, 226)
        c.drawRoundRect(RectF(175f, 108f, 255f, 115f), 3f, 3f, p)
        c.drawRoundRect(RectF(175f, 129f, 268f, 136f), 3f, 3f, p)
        p.color = Color.rgb(19, 159, 137)
        // The check mark needs the stroke style, and switching back to FILL afterwards keeps the
        // later shapes filled.
        p.strokeWidth = 5f
        p.style = Paint.Style.STROKE
        c.drawLine(182f, 162f, 193f, 174f, p)
        c.drawLine(193f, 174f, 219f, 149f, p)
        p.style = Paint.Style.FILL
        c.restore()

        // camera
        p.shader = LinearGradient(240f, 14f, 332f, 100f, Color.rgb(255, 162, 74),
            Color.rgb(243, 77, 134), Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(243f, 20f, 330f, 95f), 22f, 22f, p)
        p.shader = null
        p.color = Color.WHITE
        c.drawRoundRect(RectF(256f, 43f, 318f, 81f), 7f, 7f, p)
        c.drawRoundRect(RectF(268f, 34f, 293f, 49f), 4f, 4f, p)
        p.color = Color.rgb(239, 100, 114)
        c.drawCircle(287f, 62f, 13f, p)
        p.color = Color.WHITE
        c.drawCircle(287f, 62f, 7f, p)

        p.color = Color.rgb(130, 224, 222)
        c.drawCircle(44f, 191f, 5f, p)
        c.drawCircle(329f, 126f, 4f, p)
        // This pops the outer save, undoing the centring and scaling before the next draw.
        c.restore()
    }
}
