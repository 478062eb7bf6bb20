/*
 * Supplies sheet pages to the Android print framework as a PDF. onLayout records the print
 * attributes and reports one document page per layout page. onWrite then builds a
 * PrintedPdfDocument with those attributes, draws each requested page through
 * PhotoRenderer.drawSheet, and reports the pages it actually wrote. If onWrite runs with no
 * recorded attributes, a default PrintAttributes is used.
 */
package com.dalsaren.photopass

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import android.content.Context
import java.io.FileOutputStream

class SheetPrinter(
    private val context: Context,
    private val layout: SheetLayout,
    private val photos: List<PhotoItem>,
    private val cuts: Boolean,
) : PrintDocumentAdapter() {

    private var attributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        // This is stored before the cancel check, so a later onWrite still sees the newest
        // attributes.
        attributes = newAttributes
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder("DalsaRen_Photo_Sheets.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
            .setPageCount(layout.pages.size)
            .build()
        // Passing true reports the content as changed on every layout.
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        ranges: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        val attrs = attributes ?: PrintAttributes.Builder().build()
        val document = PrintedPdfDocument(context, attrs)
        try {
            val wrote = mutableListOf<PageRange>()
            for (index in layout.pages.indices) {
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                // Ranges are inclusive at both ends, and a page outside every range is skipped.
                val selected = ranges.any { it.start <= index && index <= it.end }
                if (!selected) continue
                val page = document.startPage(index)
                val canvas = page.canvas
                canvas.save()
                // The sheet is drawn at 0.24 of its own coordinate size on the PDF page.
                canvas.scale(0.24f, 0.24f)
                PhotoRenderer.drawSheet(canvas, layout, index, photos, cuts)
                canvas.restore()
                document.finishPage(page)
                // Each written page is reported as its own single-page range.
                wrote += PageRange(index, index)
            }
            FileOutputStream(destination.fileDescriptor).use { out -> document.writeTo(out) }
            callback.onWriteFinished(wrote.toTypedArray())
        } catch (e: Exception) {
            // Any exception while drawing or writing is reported as a failure. The finally block
            // closes the document on every path, including cancellation.
            callback.onWriteFailed(e.localizedMessage ?: "Print error")
        } finally {
            document.close()
        }
    }
}
