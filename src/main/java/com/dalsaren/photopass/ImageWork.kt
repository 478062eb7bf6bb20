/*
 * Decodes a photo from a content Uri into an upright ARGB bitmap whose longer side is at most
 * MAX_EDGE, cuts a person out of a bitmap with ML Kit selfie segmentation followed by MaskRefiner,
 * and renders print sheets to JPEG files in the cache. load opens the Uri three times: once for
 * bounds, once for pixels and once for EXIF orientation. sheetJpg draws one page through
 * PhotoRenderer and saves it. It then writes EXIF resolution tags and patches the JFIF header, so
 * both report LayoutEngine.DPI.
 */
package com.dalsaren.photopass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

object ImageWork {
    const val MAX_EDGE = 1600

    // "JFIF" and a zero byte: the identifier that opens a JFIF APP0 segment.
    private val JFIF_ID = byteArrayOf(0x4A, 0x46, 0x49, 0x46, 0x00)

    // A whole APP0 segment: length 16, JFIF 1.01, density in dots per inch, 300 x 300, no thumbnail.
    private val JFIF_APP0 = byteArrayOf(0xFF.toByte(), 0xE0.toByte(), 0x00, 0x10) + JFIF_ID +
        byteArrayOf(0x01, 0x01, 0x01, 0x01, 0x2C, 0x01, 0x2C, 0x00, 0x00)

    fun load(context: Context, uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        // The bounds-only decode reads the header without allocating pixels. A zero size means
        // BitmapFactory could not read the image, so the function fails before the full decode.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Unsupported image / படம் திறக்க முடியவில்லை" }

        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            var sample = 1
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            // Power-of-two subsampling limits memory. For example, 6000 x 4000 gives 6000 > 3200,
            // so sample becomes 2; 3000 then ends the loop, and the decode is about 3000 x 2000.
            while (largest / sample > MAX_EDGE * 2) sample *= 2
            inSampleSize = sample
        }
        var bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: error("Cannot decode photo")

        // A fresh stream is opened because the earlier ones were consumed. A missing stream or
        // orientation tag falls back to normal, which leaves the matrix as identity.
        val orientation = context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
        }
        if (!m.isIdentity) {
            // createBitmap may return the same object, so the source is recycled only when a
            // different bitmap comes back.
            val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
            if (turned != bitmap) bitmap.recycle()
            bitmap = turned
        }

        val largest = maxOf(bitmap.width, bitmap.height)
        if (largest > MAX_EDGE) {
            // Fits the longer edge to exactly MAX_EDGE and scales the other proportionally. The
            // 3000 x 2000 decode becomes 1600 x 1067 (2000 * 1600 / 3000 = 1066.7, rounded).
            val w = (MAX_EDGE * bitmap.width.toFloat() / largest).roundToInt().coerceAtLeast(1)
            val h = (MAX_EDGE * bitmap.height.toFloat() / largest).roundToInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
            if (scaled != bitmap) bitmap.recycle()
            bitmap = scaled
        }
        return bitmap
    }

    fun removeBackground(bitmap: Bitmap): Bitmap {
        val segmenter = Segmentation.getClient(
            SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .enableRawSizeMask()
                .build()
        )
        return try {
            // Blocks the calling thread for up to 60 seconds, so this cannot run on the main
            // thread. Tasks.await throws on timeout or task failure, and the finally block still
            // closes the segmenter.
            val mask = Tasks.await(segmenter.process(InputImage.fromBitmap(bitmap, 0)), 60, TimeUnit.SECONDS)
            // The raw-size mask holds one float confidence per mask pixel in native byte order.
            // After the rewind, the array is filled from the first value onward, giving
            // width*height values for MaskRefiner.
            val buffer = mask.buffer.order(ByteOrder.nativeOrder())
            buffer.rewind()
            val confidence = FloatArray(mask.width * mask.height) { buffer.float }
            MaskRefiner.refine(bitmap, confidence, mask.width, mask.height)
        } finally {
            segmenter.close()
        }
    }

    fun sheetJpg(context: Context, layout: SheetLayout, page: Int, photos: List<PhotoItem>, cuts: Boolean, batch: String): File {
        val dir = File(context.cacheDir, "sheets").apply { mkdirs() }
        // page is zero-based while the file name is one-based. An existing file with the same
        // batch and page is overwritten.
        val file = File(dir, "${batch}_page_${page + 1}.jpg")
        val bitmap = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)
        try {
            PhotoRenderer.drawSheet(Canvas(bitmap), layout, page, photos, cuts)
            file.outputStream().use {
                // A false result from compress throws, and the finally block recycles the sheet
                // bitmap on both paths.
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 97, it))
            }
        } finally {
            bitmap.recycle()
        }
        ExifInterface(file).run {
            setAttribute(ExifInterface.TAG_X_RESOLUTION, "${LayoutEngine.DPI}/1")
            setAttribute(ExifInterface.TAG_Y_RESOLUTION, "${LayoutEngine.DPI}/1")
            // EXIF resolution is a rational value, and unit 2 means inches.
            setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, "2")
            setAttribute(ExifInterface.TAG_SOFTWARE, "Android Photo Maker")
            saveAttributes()
        }
        // The JFIF patch runs after saveAttributes, so it edits the file as ExifInterface last
        // wrote it.
        setJfifDensity(file)
        return file
    }

    // Writes a 300 dpi density into the APP0 segment, or inserts a segment when none matches.
    private fun setJfifDensity(file: File) {
        // Walks the JPEG segments that follow the SOI marker. Each segment is 0xFF, a marker byte
        // (extra 0xFF fill bytes are skipped) and a big-endian length that counts its own two
        // bytes. The walk stops at start of scan or end of image, because no header segments are
        // read beyond those.
        val patched = RandomAccessFile(file, "rw").use { raf ->
            require(raf.readUnsignedShort() == 0xFFD8)
            var done = false
            while (raf.filePointer < raf.length()) {
                if (raf.readUnsignedByte() != 0xFF) break
                var marker = raf.readUnsignedByte()
                while (marker == 0xFF) marker = raf.readUnsignedByte()
                if (marker == 0xD9 || marker == 0xDA) break
                val length = raf.readUnsignedShort()
                // A length below 2 cannot be valid, so the walk stops and the segment is inserted
                // instead.
                if (length < 2) break
                val start = raf.filePointer
                if (marker == 0xE0 && length >= 16) {
                    val header = ByteArray(5)
                    raf.readFully(header)
                    if (header.contentEquals(JFIF_ID)) {
                        // Skips the 5-byte identifier and the 2 version bytes to reach the units
                        // byte. 1 means dots per inch, followed by the X and Y density shorts.
                        raf.seek(start + 7)
                        raf.writeByte(1)
                        raf.writeShort(LayoutEngine.DPI)
                        raf.writeShort(LayoutEngine.DPI)
                        done = true
                        break
                    }
                }
                // start is just past the length field, so the segment's remaining bytes number
                // length - 2.
                raf.seek(start + length - 2)
            }
            done
        }
        // When no JFIF APP0 segment was found, the whole file is read into memory and rewritten
        // with the prebuilt segment placed right after the 2-byte SOI marker.
        if (!patched) {
            val original = file.readBytes()
            file.outputStream().use {
                it.write(original, 0, 2)
                it.write(JFIF_APP0)
                it.write(original, 2, original.size - 2)
            }
        }
    }
}
