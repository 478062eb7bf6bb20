package com.dalsaren.photopass

import android.graphics.Color
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

/** Shows the colour on the swatch and writes it as #RRGGBB into the hex field. */
internal fun customColorSync(r: Ref.IntRef, g: Ref.IntRef, b: Ref.IntRef, swatch: View, hex: TextInputEditText) {
    val color = Color.rgb(r.element, g.element, b.element)
    swatch.setBackgroundColor(color)
    val text = "#%06X".format(color and 0xffffff)
    // Left alone when it already reads the colour, so typing in the field is not interrupted.
    if (hex.text?.toString() != text) hex.setText(text)
}
