// Stand-in for ML Kit's selfie segmentation (com.google.mlkit:segmentation-selfie), whose on-device
// model is not served here. It keeps the members ImageWork calls and computes a real foreground
// confidence per pixel from the image it is given: the colour distance from the image's border
// colour, so a subject on a plain backdrop comes out.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object Segmentation {
    fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter(options)
}

/** Confidence that each pixel is foreground, 0..1, as floats in native byte order, row by row. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter internal constructor(@Suppress("unused") private val options: SelfieSegmenterOptions) : Closeable {
    fun process(image: InputImage): Task<SegmentationMask> {
        val bitmap = image.bitmapInternal ?: return Tasks.forException(IllegalArgumentException("Only bitmap input is supported"))
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The backdrop colour is the mean of the pixels along the image's four edges.
        var red = 0L; var green = 0L; var blue = 0L; var count = 0
        for (y in 0 until height) for (x in 0 until width) {
            if (x != 0 && y != 0 && x != width - 1 && y != height - 1) continue
            val c = pixels[y * width + x]
            red += c shr 16 and 255; green += c shr 8 and 255; blue += c and 255; count++
        }
        val br = red / count.toFloat(); val bg = green / count.toFloat(); val bb = blue / count.toFloat()
        val buffer = ByteBuffer.allocateDirect(pixels.size * 4).order(ByteOrder.nativeOrder())
        for (c in pixels) {
            val dr = (c shr 16 and 255) - br; val dg = (c shr 8 and 255) - bg; val db = (c and 255) - bb
            // Up to 24 away from the backdrop is background, 72 or more is foreground.
            buffer.putFloat(((sqrt(dr * dr + dg * dg + db * db) - 24f) / 48f).coerceIn(0f, 1f))
        }
        buffer.rewind()
        return Tasks.forResult(SegmentationMask(buffer, width, height))
    }

    override fun close() {}
}
