/*
 * Tests the sheet step of MainActivity: layout settings that persist between starts, preview
 * paging, saving JPEG sheets through MediaStore, sharing, printing and the trial watermark. Every
 * test starts from sheets(), which adds one photo in 31 copies and opens the sheet step; the sheet
 * JPEGs are then read back from the sheets folder in cacheDir. Printing runs through two
 * Robolectric shadows declared at the end, PrintService and PdfEngine. PrintService keeps what the
 * app passes to PrintManager, and PdfEngine counts the PDF pages it is given and writes that count
 * in place of a real PDF.
 */
package com.dalsaren.photopass

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.graphics.Color
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.widget.Spinner
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SheetsTest {
    /** The sheet step with one passport photo in 31 copies: two A4 sheets. */
    private fun sheets(): MainActivity {
        val studio = studio()
        studio.pick(photoFile(studio))
        // A4 holds 30 passport photos per sheet (pages of 30 and 1 in RulesTest), so 31 copies
        // give a second sheet with a single photo.
        studio.model.photos[0].copies = 31
        studio.views().click("Next: sheets")
        return studio
    }

    /**
     * Sorted by file name so that sheet order matches the order of the MediaStore streams and
     * share URIs; listFiles() returns null and the !! throws if the folder does not exist.
     */
    private fun sheetFiles(studio: MainActivity) = File(studio.cacheDir, "sheets").listFiles()!!.sorted()

    /** Units and densities of the JFIF APP0 segment. */
    private fun jfifDensity(file: File): List<Int> {
        // Walks the JPEG segments from offset 2, just after the SOI marker. Each segment has a
        // marker byte pair followed by a big-endian length that counts the length bytes
        // themselves, so the next segment starts 2 + length bytes further on. The walk stops at
        // APP0 (0xE0) carrying the JFIF identifier, where offset 11 holds the density units, 12
        // the X density and 14 the Y density.
        val bytes = file.readBytes()
        var at = 2
        while (bytes[at + 1] != 0xE0.toByte() || String(bytes, at + 4, 4) != "JFIF") {
            at += 2 + ((bytes[at + 2].toInt() and 255) shl 8 or (bytes[at + 3].toInt() and 255))
        }
        fun short(i: Int) = (bytes[i].toInt() and 255) shl 8 or (bytes[i + 1].toInt() and 255)
        return listOf(bytes[at + 11].toInt(), short(at + 12), short(at + 14))
    }

    @Test fun setupIsKeptAcrossStartsAndABadLayoutMakesNoSheet() {
        val studio = sheets()
        // The spinner reports its selection through a posted message, so the looper is idled
        // before the model is read.
        studio.views().filterIsInstance<Spinner>().single().setSelection(Paper.MAXI.ordinal)
        shadowOf(Looper.getMainLooper()).idle()
        // Clicks every switch once, turning landscape on and cut lines off from their defaults.
        studio.views().filterIsInstance<SwitchMaterial>().forEach { it.performClick() }
        assertTrue(studio.texts().toString(), studio.texts().any { it.endsWith("copies · 4 sheet(s) on Maxi · 4 × 6 inch") })
        // A fresh studio() must read the paper, orientation and cut-line settings that the first
        // one saved.
        val again = studio()
        assertEquals(Paper.MAXI, again.model.paper)
        assertTrue(again.model.landscape)
        assertFalse(again.model.cutLines)
        // Unknown or out-of-range stored values fall back to the defaults.
        studio.getSharedPreferences("studio_settings", 0).edit().putString("paper", "LETTER").putFloat("custom_width_mm", 5f).commit()
        // A paper name the app does not know falls back to A4, and a 5 mm custom width falls back
        // to the 35 mm default.
        studio().model.run { assertEquals(Paper.A4, paper); assertEquals(35.0, defaults.customWidthMm, 0.0) }

        // The first studio still holds Maxi in landscape, where a 100 × 150 mm photo does not fit;
        // the item is changed directly, so updateSummary is called by hand to refresh the summary.
        studio.model.photos[0].apply { size = PhotoSize.CUSTOM; customWidthMm = 100.0; customHeightMm = 150.0 }
        studio.updateSummary()
        val refusal = "Photo size does not fit this paper/orientation. Choose A4 or a smaller photo."
        assertTrue(refusal in studio.texts())
        studio.views().click("Save")
        assertEquals(refusal, lastMessage())
        // The refused layout stops Save before any sheet folder is created.
        assertFalse(File(studio.cacheDir, "sheets").exists())
    }

    @Test fun previewPagesBackAndForth() {
        val studio = sheets()
        studio.views().click("Preview")
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(dialog.any { it is PreviewView })
        fun label() = dialog.filterIsInstance<TextView>().first { it.text.startsWith("Sheet ") }.text.toString()
        assertEquals("Sheet 1 of 2", label())
        // Next is clicked twice but the label stays at the last sheet, so paging stops at 2 of 2.
        dialog.click("Next"); dialog.click("Next")
        assertEquals("Sheet 2 of 2", label())
        dialog.click("Back")
        assertEquals("Sheet 1 of 2", label())
    }

    @Test fun saveCopiesEveryPageIntoPicturesAt300Dpi() {
        val studio = sheets()
        val written = (1..2).map { ByteArrayOutputStream() }
        // Robolectric hands out inserted row ids from 1, so the two inserted images resolve to
        // these URIs and their bytes go into these streams.
        written.forEachIndexed { i, out ->
            shadowOf(studio.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/${i + 1}"), out)
        }
        studio.views().click("Save")
        settle { studio.progress == null }
        val inserts = shadowOf(studio.contentResolver).insertStatements
        assertEquals(2, inserts.size)
        inserts.forEach { assertEquals("Pictures/DalsaRenPhotoPass", it.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH)) }
        sheetFiles(studio).forEachIndexed { i, sheet ->
            assertTrue(sheet.readBytes().contentEquals(written[i].toByteArray()))
            // JFIF units 1 means dots per inch, so the sheets declare 300 × 300 DPI; the EXIF X
            // resolution must say 300 as well.
            assertEquals(listOf(1, 300, 300), jfifDensity(sheet))
            assertEquals(300.0, ExifInterface(sheet).getAttributeDouble(ExifInterface.TAG_X_RESOLUTION, 0.0), 0.0)
        }
        assertTrue(lastMessage()!!.startsWith("Saved 2 JPG sheet(s)\nPictures/DalsaRenPhotoPass"))
        // A sheet that can't be written is reported, and the progress dialog goes.
        File(studio.cacheDir, "sheets").apply { deleteRecursively(); writeText("") }
        studio.views().click("Save")
        settle { studio.progress == null }
        assertTrue(lastMessage()!!.endsWith("\nPlease try again / மீண்டும் முயற்சிக்கவும்"))
    }

    @Test fun shareSendsEveryPageAsContentUris() {
        val studio = sheets()
        studio.views().click("Share")
        settle { studio.progress == null }
        val chooser = shadowOf(studio).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("image/jpeg", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION") val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Each sheet file must be offered as a content URI under the app's authority, in file-name
        // order.
        assertEquals(sheetFiles(studio).map { "content://${MainActivity.AUTHORITY}/sheets/${it.name}" }, uris.map { it.toString() })
    }

    @Test @Config(shadows = [PrintService::class, PdfEngine::class])
    fun printHandsTheSheetsToThePrintServiceOnePdfPageEach() {
        val studio = sheets()
        studio.views().click("Print")
        // The shadow kept the adapter the app passed to print, which must be a SheetPrinter asking
        // for ISO A4.
        val printer = PrintService.adapter as SheetPrinter
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintService.attributes!!.mediaSize)
        // The print dialog completes the app's attributes with the printer's resolution and margins.
        val chosen = PrintAttributes.Builder().setMediaSize(PrintService.attributes!!.mediaSize!!)
            .setResolution(PrintAttributes.Resolution("r", "300 dpi", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var pages = 0
        printer.onLayout(null, chosen, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pages = info.pageCount }
        }, null)
        assertEquals(2, pages)
        // All pages, then the second alone, as a print dialog asks for them.
        for ((asked, expected) in listOf(PageRange.ALL_PAGES to listOf(PageRange(0, 0), PageRange(1, 1)), PageRange(1, 1) to listOf(PageRange(1, 1)))) {
            val pdf = File(studio.cacheDir, "print.pdf")
            var wrote = emptyList<PageRange>()
            // MODE_TRUNCATE empties the file before each pass, so the text read back comes from
            // that pass's write only.
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE).use {
                printer.onWrite(arrayOf(asked), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(ranges: Array<PageRange>) { wrote = ranges.toList() }
                    override fun onWriteFailed(error: CharSequence?) { throw AssertionError(error) }
                })
            }
            assertEquals(expected, wrote)
            // PdfEngine writes the number of finished pages, so this shows exactly the requested
            // pages were drawn; it counts per PdfDocument, and "PDF pages: 1" on the second pass
            // shows a fresh document was used.
            assertEquals("PDF pages: ${expected.size}", pdf.readText())
        }
    }

    @Test fun everySheetCarriesTheTrialWatermarkUntilActivated() {
        val studio = sheets()
        assertTrue(Trial.watermark)
        // Renders the second sheet (page index 1) straight through ImageWork.sheetJpg and decodes
        // it.
        val sheet = BitmapFactory.decodeFile(ImageWork.sheetJpg(studio, studio.model.layout(), 1, studio.model.photos, false, "t").path)
        // Page 2 holds one photo at the top; below it the paper is white but for the watermark.
        val reddish = (0 until sheet.width step 4).flatMap { x -> (1200 until sheet.height step 4).map { y -> sheet.getPixel(x, y) } }
            .count { Color.red(it) > Color.green(it) + 30 }
        assertTrue(reddish > 1000)
    }
}

/** The print service, which Robolectric lacks: keeps what the app hands it. */
@Implements(PrintManager::class)
class PrintService {
    /**
     * Stores the adapter and attributes in the companion for the test to read, and returns no
     * print job.
     */
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        Companion.adapter = adapter
        Companion.attributes = attributes
        return null
    }

    companion object {
        var adapter: PrintDocumentAdapter? = null
        var attributes: PrintAttributes? = null
    }
}

/** The platform's PDF engine, which Robolectric lacks: pages draw on real canvases and are counted. */
@Implements(PdfDocument::class)
class PdfEngine {
    /**
     * Pages finished on this shadowed document; each PdfDocument has its own shadow and so its own
     * count.
     */
    private var pages = 0
    /**
     * Any non-zero handle works, since the other shadow methods ignore it.
     */
    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeFinishPage(document: Long) { pages++ }
    /**
     * Writes a readable page count in place of PDF bytes, for the print test to check.
     */
    @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("PDF pages: $pages".toByteArray())
    @Implementation fun nativeClose(document: Long) {}

    companion object {
        /**
         * Calls Canvas's private nInitRaster through reflection to get a native raster canvas, so
         * page drawing runs on a real canvas instead of failing.
         */
        @JvmStatic @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.java).apply { isAccessible = true }.invoke(null, 0L) as Long
    }
}
