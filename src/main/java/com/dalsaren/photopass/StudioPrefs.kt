/*
 * Copies sheet options and new-photo defaults between a StudioModel and a private
 * SharedPreferences file. load reads the raw map once per model and replaces any missing, mistyped
 * or out-of-range value with a fixed default. save writes the model back after taking the defaults
 * from the selected photo.
 */
package com.dalsaren.photopass

import android.content.Context
import android.graphics.Color

class StudioPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("studio_settings", Context.MODE_PRIVATE)

    fun load(model: StudioModel) {
        // Reading only once keeps a model that has already loaded from having its current values
        // overwritten again.
        if (model.preferencesLoaded) return
        val values = prefs.all
        // Enums are stored by name, and an unknown or absent name falls back to the first-run
        // value.
        model.paper = Paper.entries.firstOrNull { it.name == values["paper"] } ?: Paper.A4
        model.landscape = values["landscape"] as? Boolean ?: false
        model.cutLines = values["cut_guides"] as? Boolean ?: true
        val size = PhotoSize.entries.firstOrNull { it.name == values["photo_size"] } ?: PhotoSize.PASSPORT
        // The value is saved as an Int but read as any Number, so 0 or 250 falls outside 1..100
        // and becomes 1.
        val copies = loadNumber(values, "copies", 1.0, 1.0, 100.0).toInt()
        val border = PhotoBorder.entries.firstOrNull { it.name == values["border"] } ?: PhotoBorder.NONE
        val borderColor = values["border_color"] as? Int ?: Color.BLACK
        val background = values["background_color"] as? Int ?: Color.WHITE
        model.defaults = PhotoDefaults(
            size,
            copies,
            border,
            borderColor,
            background,
            loadNumber(values, "custom_width_mm", 35.0, 10.0, 100.0),
            loadNumber(values, "custom_height_mm", 45.0, 10.0, 150.0),
        )
        model.preferencesLoaded = true
    }

    private fun loadNumber(
        values: Map<String, Any?>,
        key: String,
        fallback: Double,
        min: Double,
        max: Double,
    ): Double {
        // NaN, infinity, a non-numeric value or anything outside min..max gives fallback, so a
        // stored width of 5.0 with min 10.0 loads as 35.0.
        val value = (values[key] as? Number)?.toDouble()
        return value?.takeIf { it.isFinite() && it in min..max } ?: fallback
    }

    fun save(model: StudioModel) {
        // When a photo is selected, its settings become the saved defaults; an out-of-range index
        // keeps the existing ones.
        model.photos.getOrNull(model.selected)?.let { model.defaults = PhotoDefaults.from(it) }
        val d = model.defaults
        prefs.edit()
            .putString("paper", model.paper.name)
            .putBoolean("landscape", model.landscape)
            .putBoolean("cut_guides", model.cutLines)
            .putString("photo_size", d.size.name)
            .putInt("copies", d.copies)
            .putString("border", d.border.name)
            .putInt("border_color", d.borderColor)
            .putInt("background_color", d.background)
            .putFloat("custom_width_mm", d.customWidthMm.toFloat())
            .putFloat("custom_height_mm", d.customHeightMm.toFloat())
            .apply()
    }
}
