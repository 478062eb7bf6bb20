/*
 * Steps the shared page index back by one, then refreshes the page label and the preview.
 */
package com.dalsaren.photopass

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PageBackAction(
    private val page: Ref.IntRef,
    private val label: TextView,
    private val layout: SheetLayout,
    private val preview: PreviewView,
) : () -> Unit {
    override fun invoke() {
        // At page 0 nothing changes, so the index never goes negative.
        if (page.element > 0) {
            page.element--
            MainActivity.showPreviewUpdate(label, page, layout, preview)
        }
    }
}
