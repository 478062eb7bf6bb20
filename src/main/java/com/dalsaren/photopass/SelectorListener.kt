/*
 * Forwards spinner selections to a callback. It skips only the first event, and only when that
 * event reports the preselected position.
 */
package com.dalsaren.photopass

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class SelectorListener(
    private val initial: Ref.BooleanRef,
    private val selected: Int,
    private val changed: (Int) -> Unit,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        pos: Int,
        id: Long,
    ) {
        // The shared flag is cleared on the first event either way, so later picks of the same
        // position still reach the callback.
        if (initial.element) {
            initial.element = false
            if (pos == selected) return
        }
        changed(pos)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
