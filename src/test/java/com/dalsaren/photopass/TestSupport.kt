package com.dalsaren.photopass

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], letting background work (Dispatchers.IO/Default) finish. */
fun settle(done: () -> Boolean = { false }) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
}

/** Every view under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun Activity.views(): List<View> = views(window.decorView)

fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

/** Clicks the first text view or button whose text starts with [label]. */
fun List<View>.click(label: String) {
    filterIsInstance<TextView>().first { it.text.toString().startsWith(label) }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A photo of a dark round subject on a plain light-blue backdrop, written as a JPEG. */
fun photoFile(context: Context, name: String = "subject.jpg", width: Int = 300, height: Int = 400): Uri {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(Color.rgb(170, 200, 235))
        drawCircle(width / 2f, height / 2f, width / 4f, Paint().apply { color = Color.rgb(90, 40, 20) })
    }
    val file = File(context.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return Uri.fromFile(file)
}

/** Draws the activity's window into target/screens/[name].png. */
fun Activity.snapshot(name: String) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

fun studio(): MainActivity {
    // Each test has a cache folder of its own; FileProvider keeps the first it saw for the process.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Picks photos the way the gallery picker hands them back. */
fun MainActivity.pick(vararg uris: Uri) {
    views().click(if (model.photos.isEmpty()) "Gallery" else "Add")
    val request = shadowOf(this).nextStartedActivityForResult
    val clip = android.content.ClipData.newRawUri("", uris[0])
    uris.drop(1).forEach { clip.addItem(android.content.ClipData.Item(it)) }
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, android.content.Intent().apply { clipData = clip })
    settle { progress == null }
}

/** The text of the dialog that message() showed last. */
fun lastMessage(): String? = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
