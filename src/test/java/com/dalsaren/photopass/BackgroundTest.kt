/*
 * Exercises background removal in the studio under Robolectric with native graphics on a 360 × 640
 * dp xhdpi screen. Each test goes through cutOut, which picks a test photo, runs Remove background
 * from the Background tool and waits until the progress dialog is gone. Results are checked on the
 * PhotoItem in studio.model and on bitmaps drawn by PhotoRenderer. Together they cover the
 * backdrop colour, the custom colour dialog and the refine brush in MaskTouchView.
 */
package com.dalsaren.photopass

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode makes getPixel return drawn colours, which the pixel checks below depend
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BackgroundTest {
    // As ML Kit's start-up provider does on a device.
    @Before fun initMlKit() { MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()) }

    private fun cutOut(): MainActivity {
        val studio = studio()
        studio.pick(photoFile(studio))
        studio.views().click("Background")
        studio.views().click("Remove background")
        // studio.progress turns null once the removal job has finished and closed its dialog.
        settle { studio.progress == null }
        return studio
    }

    /**
     * Renders the item into a 300 × 400 px bitmap, which fixes the coordinates sampled in the
     * tests.
     */
    private fun render(item: PhotoItem) = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).also {
        PhotoRenderer.draw(Canvas(it), item, RectF(0f, 0f, 300f, 400f))
    }

    @Test fun removedBackdropTakesTheChosenColourAndTheSubjectStays() {
        val studio = cutOut()
        val item = studio.model.photos[0]
        assertTrue(item.removeBackground)
        // Swatches are found by their hex contentDescription; #C81E2D is rgb(200, 30, 45), as C8 =
        // 200, 1E = 30 and 2D = 45.
        studio.views().first { it.contentDescription == "#C81E2D" }.performClick()
        assertEquals(Color.rgb(200, 30, 45), item.background)
        val sheet = render(item)
        // The corner pixel lies on the backdrop, so it must show the chosen colour.
        assertEquals(Color.rgb(200, 30, 45), sheet.getPixel(10, 10))
        val subject = sheet.getPixel(150, 200)
        // The centre pixel must keep the subject's own colour (red 70–110, blue under 50) rather
        // than the backdrop red.
        assertTrue(Color.red(subject) in 70..110 && Color.blue(subject) < 50)

        // Reset turns removal off and returns the backdrop to white.
        studio.views().click("Reset")
        assertFalse(item.removeBackground)
        assertEquals(Color.WHITE, item.background)
    }

    @Test fun customColourSyncsSlidersHexAndSwatch() {
        val studio = cutOut()
        studio.views().click("Custom colour")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val views = views(dialog.window!!.decorView)
        val (red, green, blue) = views.filterIsInstance<Slider>()
        val hex = views.filterIsInstance<TextInputEditText>().single()
        // 18, 52 and 86 are hex 12, 34 and 56, so the hex field must read #123456.
        red.value = 18f; green.value = 52f; blue.value = 86f
        assertEquals("#123456", hex.text.toString())
        // Typing into the hex field moves the sliders the other way: 00, ff and 80 become 0, 255
        // and 128.
        hex.setText("#00ff80")
        assertEquals(listOf(0f, 255f, 128f), listOf(red.value, green.value, blue.value))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs work posted by the dialog's positive button before the background is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.rgb(0, 255, 128), studio.model.photos[0].background)
    }

    @Test fun brushErasesUndoesRestoresAndApplies() {
        val studio = cutOut()
        val item = studio.model.photos[0]
        studio.views().click("Refine")
        val dialog = ShadowDialog.getLatestDialog()
        val editor = views(dialog.window!!.decorView).filterIsInstance<MaskTouchView>().single()
        // The editor places the photo when it draws, as it does on screen before any touch.
        editor.draw(Canvas(Bitmap.createBitmap(editor.width, editor.height, Bitmap.Config.ARGB_8888)))
        // One tap at the view centre: DOWN then UP with the same timestamp, so the brush acts at a
        // single point.
        fun dab() {
            val now = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                editor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, editor.width / 2f, editor.height / 2f, 0))
            }
        }
        fun centreAlpha() = Color.alpha(editor.edited.getPixel(150, 200))
        // Fully opaque at the start; an erase dab clears the centre to alpha 0, Undo brings it
        // back, and in Restore mode a dab makes it opaque again.
        assertEquals(255, centreAlpha())
        dab()
        assertEquals(0, centreAlpha())
        views(dialog.window!!.decorView).click("Undo")
        assertEquals(255, centreAlpha())
        dab()
        views(dialog.window!!.decorView).click("Restore")
        assertTrue(editor.restore)
        dab()
        assertEquals(255, centreAlpha())
        views(dialog.window!!.decorView).click("Erase")
        dab()
        views(dialog.window!!.decorView).click("Apply")
        // Apply hands the editor's own bitmap to the item, the same object rather than a copy, and
        // closes the dialog.
        assertSame(editor.edited, item.foreground)
        assertFalse(dialog.isShowing)
    }
}
