/*
 * Renders each page of the layout to a JPG, then either shares every file together or saves each
 * one and reports the count.
 */
package com.dalsaren.photopass

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sheet render + write runs off the main thread, one page at a time.
internal suspend fun runExportSheets(
    activity: MainActivity,
    share: Boolean,
    layout: SheetLayout,
    photos: List<PhotoItem>,
    cuts: Boolean,
) {
    // One millisecond-precision stamp is passed to every page of this run.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
    val sheets: List<File> = withContext(Dispatchers.IO) {
        layout.pages.indices.map { index ->
            ImageWork.sheetJpg(activity, layout, index, photos, cuts, stamp).also {
                // When saving, each sheet goes to saveToPictures as soon as it is rendered, still
                // on the IO dispatcher.
                if (!share) activity.saveToPictures(it)
            }
        }
    }
    // Sharing runs back in the caller's context, only after every page has been rendered.
    if (share) activity.shareFiles(sheets)
    else activity.message(
        "Saved ${sheets.size} JPG sheet(s)\nPictures/DalsaRenPhotoPass\n300 DPI / சேமிக்கப்பட்டது",
    )
}
