package com.dalsaren.photopass

import android.net.Uri

// Imports up to [room] images. An image that fails to load fails softly for that item
// only (its reason is collected) instead of aborting the whole import. Returns the
// photos that loaded.
internal fun importPhotosFrom(
    uris: List<Uri>,
    room: Int,
    activity: MainActivity,
    failures: MutableList<String>,
): List<PhotoItem> =
    uris.take(room).mapNotNull { uri ->
        try {
            // A failed load or photo setup yields null, so mapNotNull drops just that item.
            activity.model.defaults.photo(ImageWork.load(activity, uri))
        } catch (error: Exception) {
            // Fallback reason when the exception carries no message.
            failures.add(error.localizedMessage ?: "Unsupported image")
            null
        }
    }
