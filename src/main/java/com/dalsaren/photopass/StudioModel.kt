/*
 * Holds one editing session as a ViewModel: the photos, sheet options, selection and saved
 * defaults, whose option fields StudioPrefs fills and writes back.
 */
package com.dalsaren.photopass

import androidx.lifecycle.ViewModel

class StudioModel : ViewModel() {
    val photos = mutableListOf<PhotoItem>()
    var paper = Paper.A4
    var landscape = false
    var cutLines = true
    var selected = 0
    var tool = 0
    var adjustment = 0
    var step = 0
    var defaults = PhotoDefaults()
    var pendingCamera: String? = null
    var preferencesLoaded = false

    /**
     * Each order carries the photo's list index, so the planned sheet refers back to positions in
     * photos.
     */
    fun layout(): SheetLayout =
        LayoutEngine.plan(
            photos.mapIndexed { index, photo ->
                PhotoOrder(index, photo.size, photo.copies, photo.widthMm, photo.heightMm)
            },
            paper,
            landscape,
        )
}
