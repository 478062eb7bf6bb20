/*
 * Computes the background-removed image on the Default dispatcher and stores it as the foreground.
 * It then flags removal and rebuilds the UI.
 */
package com.dalsaren.photopass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleBackground(item: PhotoItem, activity: MainActivity) {
    item.foreground = withContext(Dispatchers.Default) {
        ImageWork.removeBackground(item.original)
    }
    item.removeBackground = true
    activity.buildUi()
}
