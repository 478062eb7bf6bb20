/*
 * Tests the photo studio in MainActivity under Robolectric with native graphics on a 360 × 640 dp
 * xhdpi screen. The tests cover import from the gallery and camera, selection and deletion,
 * framing by buttons and gestures, photo size and copies, adjustments and borders. Each test
 * builds a studio with studio(), usually picks a test photo, drives tools through views found by
 * text, type or content description, and checks state on the selected PhotoItem in model. The
 * extension helpers at the top switch tools and set the spinner, idling the main looper so the
 * selection listener has run before the model is read.
 */
package com.dalsaren.photopass

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.slider.Slider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StudioTest {
    /**
     * The PhotoItem at model.selected, i.e. the one the tools act on.
     */
    private fun MainActivity.item() = model.photos[model.selected]
    private fun MainActivity.tool(name: String) = views().click(name)
    private fun MainActivity.spinner() = views().filterIsInstance<Spinner>().single()
    private fun MainActivity.select(index: Int) {
        spinner().setSelection(index)
        // Spinner selection is delivered through a posted message; idling runs it so the model is
        // updated before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun welcomeShowsTheArtWithGalleryAndCamera() {
        val studio = studio()
        assertTrue(studio.views().any { it is WelcomeArtView })
        assertTrue(studio.texts().containsAll(listOf("Gallery", "Camera")))
    }

    @Test fun importTurnsAndShrinksPhotosAndReportsAnUnreadableOne() {
        val studio = studio()
        // The 3400 × 200 photo carries a 90° EXIF orientation. Loading must honour it and shrink
        // the image, so it ends up 1600 px tall and under 100 px wide.
        val tall = photoFile(studio, "wide.jpg", 3400, 200)
        ExifInterface(File(tall.path!!)).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes()
        }
        val broken = Uri.fromFile(File(studio.cacheDir, "broken.jpg").apply { writeText("not a photo") })
        studio.views().click("Gallery")
        val request = shadowOf(studio).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("image/*", request.type)
        // Two picked items, one readable and one not, so a single result has to load the good
        // photo and report the bad one.
        val clip = android.content.ClipData.newRawUri("", tall).apply { addItem(android.content.ClipData.Item(broken)) }
        shadowOf(studio).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        settle { studio.progress == null }

        val photo = studio.model.photos.single().original
        assertEquals(1600, photo.height)
        assertTrue(photo.width < 100)
        // The unreadable file is reported while the other photo still loads and the crop view
        // appears.
        assertTrue(lastMessage()!!.contains("Unsupported image"))
        assertTrue(studio.views().any { it is CropView })
    }

    @Test fun cameraPhotoLoadsFromTheSharedCacheFile() {
        val studio = studio()
        studio.views().click("Camera")
        val request = shadowOf(studio).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        @Suppress("DEPRECATION")
        assertEquals(MainActivity.AUTHORITY, (request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))!!.authority)
        // Copying a photo to model.pendingCamera puts a file where the camera app would have
        // written its capture; the result then carries no data intent.
        File(photoFile(studio).path!!).copyTo(File(studio.model.pendingCamera!!))
        shadowOf(studio).receiveResult(request, Activity.RESULT_OK, null)
        settle { studio.progress == null }
        assertEquals(1, studio.model.photos.size)
        // pendingCamera is cleared once the capture has loaded.
        assertNull(studio.model.pendingCamera)
    }

    @Test fun selectAndDeleteKeepTheSelectionInRange() {
        val studio = studio()
        studio.pick(photoFile(studio, "a.jpg"), photoFile(studio, "b.jpg"))
        studio.views().first { it.contentDescription == "Photo 2" }.performClick()
        // Photo 2 sits at index 1; deleting it moves the selection back to 0 so it stays inside
        // the list, and deleting the last photo brings back the welcome art.
        assertEquals(1, studio.model.selected)
        studio.views().click("Delete")
        assertEquals(0, studio.model.selected)
        assertEquals(1, studio.model.photos.size)
        studio.views().click("Delete")
        assertTrue(studio.views().any { it is WelcomeArtView })
    }

    private fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        // Builds a MotionEvent with one finger per point, giving pointer ids 0, 1, … in order.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test fun framingActionsAndGestures() {
        val studio = studio()
        studio.pick(photoFile(studio))
        val item = studio.item()
        studio.views().click("Rotate 90°")
        studio.views().click("Flip")
        assertEquals(90f, item.rotation)
        assertTrue(item.flipX)
        // Reset undoes both the rotation and the flip.
        studio.views().click("Reset")
        assertEquals(0f, item.rotation)
        assertFalse(item.flipX)

        val compare = studio.views().filterIsInstance<View>().first { (it as? android.widget.TextView)?.text == "Hold to compare" }
        // Holding the compare button sets crop.comparing, and lifting the finger clears it.
        touch(compare, MotionEvent.ACTION_DOWN, 5f to 5f)
        assertTrue(studio.crop.comparing)
        touch(compare, MotionEvent.ACTION_UP, 5f to 5f)
        assertFalse(studio.crop.comparing)

        // Pinch to twice the span, turn the fingers a quarter, then drag with one finger.
        val crop = studio.crop
        touch(crop, MotionEvent.ACTION_DOWN, 300f to 300f)
        // The pointer index goes into the action bits, so this is a second finger landing with the
        // fingers 100 px apart.
        touch(crop, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f to 300f, 400f to 300f)
        touch(crop, MotionEvent.ACTION_MOVE, 250f to 300f, 450f to 300f)
        // The span grows from 100 to 200 px, so zoom doubles to 2.
        assertEquals(2f, item.zoom, 0.01f)
        // The finger line turns from horizontal to vertical, which must add 90° of rotation.
        touch(crop, MotionEvent.ACTION_MOVE, 350f to 200f, 350f to 400f)
        assertEquals(90f, item.rotation, 0.5f)
        touch(crop, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350f to 200f, 350f to 400f)
        val panY = item.panY
        // With one finger left, a 60 px drag moves the pan; either axis may change once the photo
        // is rotated.
        touch(crop, MotionEvent.ACTION_MOVE, 350f to 260f)
        assertTrue(item.panY != panY || item.panX != 0f)
        assertTrue(studio.texts().any { it.contains("Rotation 90°") })
    }

    @Test fun sizeCustomRangesAndPassport() {
        val studio = studio()
        studio.pick(photoFile(studio))
        studio.tool("Size")
        studio.select(PhotoSize.STAMP.ordinal)
        assertEquals(PhotoSize.STAMP, studio.item().size)
        // Width 5 mm is outside 10–100, so Apply is refused and the width stays at its 35 mm
        // default; 30 × 40 then applies.
        studio.select(PhotoSize.CUSTOM.ordinal)
        val (width, height) = studio.views().filterIsInstance<EditText>()
        width.setText("5"); height.setText("40")
        studio.views().click("Apply")
        assertEquals("Width must be 10–100 mm and height 10–150 mm", lastMessage())
        assertEquals(35.0, studio.item().widthMm, 0.0)
        width.setText("30")
        studio.views().click("Apply")
        assertEquals(30.0, studio.item().widthMm, 0.0)
        assertEquals(40.0, studio.item().heightMm, 0.0)
        studio.item().copies = 4
        // Passport resets the size and also sets copies back to 1.
        studio.views().click("Passport")
        assertEquals(PhotoSize.PASSPORT, studio.item().size)
        assertEquals(1, studio.item().copies)
    }

    @Test fun copiesStepAndTypedCount() {
        val studio = studio()
        studio.pick(photoFile(studio))
        studio.tool("Size")
        studio.views().first { it.contentDescription == "Increase copies" }.performClick()
        assertEquals(2, studio.item().copies)
        assertTrue(studio.texts().any { it.contains("2 copies · 1 sheet(s)") })
        // A typed 150 is refused and leaves 2 copies; 100 is accepted.
        for ((typed, expected) in listOf("150" to 2, "100" to 100)) {
            studio.views().first { it.contentDescription == "Enter copies count" }.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(expected, studio.item().copies)
        }
        assertTrue(studio.texts().any { it.contains("100 copies") })
        // At 100 copies the increase button is disabled.
        assertFalse(studio.views().first { it.contentDescription == "Increase copies" }.isEnabled)
    }

    @Test fun adjustSliderAndReset() {
        val studio = studio()
        studio.pick(photoFile(studio))
        studio.tool("Adjust")
        // Adjustment index 1 is the one whose slider drives contrast; Reset adjustments puts it
        // back to 1.
        studio.select(1)
        assertEquals(1, studio.model.adjustment)
        studio.views().filterIsInstance<Slider>().single().value = 1.5f
        assertEquals(1.5f, studio.item().contrast)
        studio.views().click("Reset adjustments")
        assertEquals(1f, studio.item().contrast)
    }

    @Test fun borderThicknessColourAndNone() {
        val studio = studio()
        studio.pick(photoFile(studio))
        studio.tool("Border")
        studio.select(PhotoBorder.THICK.ordinal)
        studio.views().first { it.contentDescription == "#888888" }.performClick()
        val item = studio.item()
        assertEquals(PhotoBorder.THICK, item.border)
        assertEquals(Color.GRAY, item.borderColor)
        // 1 mm on a 35 mm wide photo is 10 px of a 350 px frame.
        val frame = Bitmap.createBitmap(350, 450, Bitmap.Config.ARGB_8888)
        PhotoRenderer.draw(Canvas(frame), item, RectF(0f, 0f, 350f, 450f))
        // Pixel row 4 lies inside the 10 px top border of the 350 px frame, so it must be gray.
        assertEquals(Color.GRAY, frame.getPixel(175, 4))
        studio.views().click("None")
        assertEquals(PhotoBorder.NONE, item.border)
        // None removes the border and resets its colour to black.
        assertEquals(Color.BLACK, item.borderColor)
    }
}
