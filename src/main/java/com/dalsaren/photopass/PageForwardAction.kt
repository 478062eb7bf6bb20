/*
 * Advances the shared page index by one, then refreshes the page label and the preview.
 */
package com.dalsaren.photopass

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PageForwardAction(
    private val page: Ref.IntRef,
    private val layout: SheetLayout,
    private val label: TextView,
    private val preview: PreviewView,
) : () -> Unit {
    override fun invoke() {
        // On the last page nothing happens, so the index stays within layout.pages. With 3 pages
        // it stops at 2.
        if (page.element < layout.pages.lastIndex) {
            page.element++
            MainActivity.showPreviewUpdate(label, page, layout, preview)
        }
    }
}
