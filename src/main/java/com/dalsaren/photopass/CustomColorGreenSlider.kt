/*
 * Green slider callback writing into red, green and blue references that it shares with the other
 * two channel sliders.
 */
package com.dalsaren.photopass

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

internal class CustomColorGreenSlider(
    private val r: Ref.IntRef,
    private val g: Ref.IntRef,
    private val b: Ref.IntRef,
    private val swatch: View,
    private val hex: TextInputEditText,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Rounds to the nearest integer, so 127.6 stores 128, then customColorSync refreshes the
        // swatch and hex from all three channels.
        g.element = value.roundToInt()
        customColorSync(r, g, b, swatch, hex)
    }
}
