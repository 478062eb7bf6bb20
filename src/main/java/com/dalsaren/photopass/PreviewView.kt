/*
 * Draws the current page of the sheet on a light grey background, scaled to fit the view and
 * centred.
 */
package com.dalsaren.photopass

import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.min

class PreviewView(
    private val activity: MainActivity,
    private val layout: SheetLayout,
    private val page: Ref.IntRef,
) : View(activity) {
    override fun onDraw(c: Canvas) {
        c.drawColor(Color.LTGRAY)
        // The scale is uniform. A 1000x500 view with a 2000x3000 layout gives min(0.5, 0.167) =
        // 0.167.
        val s = min(width.toFloat() / layout.width, height.toFloat() / layout.height)
        c.save()
        // Splits the leftover space evenly on each axis. save and restore keep this transform from
        // leaking into later drawing.
        c.translate((width - layout.width * s) / 2, (height - layout.height * s) / 2)
        c.scale(s, s)
        PhotoRenderer.drawSheet(c, layout, page.element, activity.model.photos, activity.model.cutLines)
        c.restore()
    }
}
