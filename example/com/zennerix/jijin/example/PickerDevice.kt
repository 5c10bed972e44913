package com.zennerix.jijin.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.providers.media.MediaProvider
import com.luck.picture.lib.adapter.PictureImageGridAdapter
import expo.modules.kotlin.Promise
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The device's part for the media picker: the gallery (MediaStore) filled from files, calls that
 * settle later, taps on views by id name, the back key and answers to permission requests.
 */
fun Host.installPickerDevice() {
  val media = Robolectric.buildContentProvider(MediaProvider::class.java).create("media").get()
  val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
  var added = 0

  // `@media FILE [DURATION_MS]`: copies FILE into DCIM/Camera and lists it, each newer than the last.
  device["media"] = { arg ->
    val parts = arg.split(' ').filter { it.isNotBlank() }
    val target = File(parts[0]).copyTo(File(camera, File(parts[0]).name), overwrite = true)
    target.setLastModified(1_700_000_000_000L + 1000L * ++added)
    val mimeType = mimeTypes[target.extension.lowercase()] ?: error("Unknown media type of ${target.name}")
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    if (mimeType.startsWith("image/")) BitmapFactory.decodeFile(target.path, bounds)
    val uri = media.scan(target, mimeType, maxOf(bounds.outWidth, 0), maxOf(bounds.outHeight, 0), parts.getOrNull(1)?.toLong() ?: 0)
    out("  added $uri $mimeType")
  }

  // `@start Module.function(args)`: calls without waiting; the result prints when it settles.
  device["start"] = { text ->
    userPause()
    val target = text.substringBefore('(').trim()
    val spec = module(target.substringBeforeLast('.')).second.functions[target.substringAfterLast('.')] ?: error("No function $target")
    val promise = object : Promise {
      override fun resolve(value: Any?) = out("  $target -> ${Host.json(value)}")

      override fun reject(code: String, message: String?, cause: Throwable?) = out("  $target rejected $code: $message")
    }
    val args = Host.parseArgs(text.substringAfter('(').substringBeforeLast(')'))
    if (spec.async) thread { spec.call(args, promise) }.also { call -> waitFor(5_000) { !call.isAlive } } else spec.call(args, promise)
  }

  // `@tap ID [N]`: clicks the N-th (from 0) shown view with that id, the topmost window first;
  // for a list (RecyclerView), its item at position N.
  device["tap"] = { arg ->
    val name = arg.substringBefore(' ')
    val index = arg.substringAfter(' ', "0").trim().toInt()
    userPause()
    val list = shownViews(name).firstOrNull() as? RecyclerView
    val view = if (list != null) list.findViewHolderForAdapterPosition(index)?.itemView else shownViews(name).getOrNull(index)
    (view ?: error("No view $name #$index shown")).performClick()
  }

  // `@back`: the back key, to the topmost window.
  device["back"] = {
    userPause()
    val window = windowViews().first()
    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
  }

  // `@grant [PERMISSION …]` answers the permission dialog: the named (else all asked) granted, the rest denied.
  // `@deny` answers it with all denied.
  fun answer(granted: List<String>?) {
    val activity = topActivity ?: error("No activity")
    val shadow = shadowOf(activity)
    // Android shows one permission dialog at a time (the permission controller, started for result);
    // a request made while it shows is refused at once.
    val request = generateSequence { shadow.nextStartedActivityForResult }.lastOrNull { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
      ?: error("No permission request")
    val asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
    val allowed = granted ?: asked.toList()
    if (allowed.isNotEmpty()) shadowOf(app).grantPermissions(*allowed.toTypedArray())
    val results = asked.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    out("  asked ${asked.joinToString()}: granted ${allowed.joinToString().ifEmpty { "none" }}")
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray()))
  }
  device["grant"] = { arg -> answer(arg.split(' ').filter { it.isNotBlank() }.ifEmpty { null }) }
  device["deny"] = { answer(emptyList()) }

  // `@show`: the top activity, its fragments and dialogs. `@show ID …`: each view with that id (topmost).
  device["show"] = { arg ->
    if (arg.isBlank()) {
      val activity = topActivity
      val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().filter { it.isAdded }
      val (dialogs, screens) = fragments.partition { it is DialogFragment }
      out("  screen ${activity?.javaClass?.simpleName}: ${screens.joinToString { it.javaClass.simpleName }}" +
        dialogs.joinToString("") { ", dialog ${it.javaClass.simpleName}" })
    }
    arg.split(' ').filter { it.isNotBlank() }.forEach { name -> out("  $name: ${describeView(name)}") }
  }
}

/** A second passes on the device's clock before each touch, as between a person's taps. */
private fun userPause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

private val mimeTypes = mapOf(
  "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
  "mp4" to "video/mp4", "3gp" to "video/3gpp", "mov" to "video/quicktime"
)

/** Every window's root view, the topmost first. */
private fun windowViews(): List<View> = WindowManagerGlobal.getInstance().windowViews.reversed()

/** Views with that id, the topmost first: by window, and in the activity's window the newest fragment first. */
private fun Host.viewsWithId(name: String): List<View> {
  val id = app.resources.getIdentifier(name, "id", app.packageName)
  if (id == 0) error("No id $name")
  val fragmentViews = (topActivity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
    .filter { it !is DialogFragment }.mapNotNull { it.view }.reversed()
  val roots = windowViews().flatMap { if (it === topActivity?.window?.decorView) fragmentViews + it else listOf(it) }
  val found = LinkedHashSet<View>()
  fun collect(view: View) {
    if (view.id == id) found += view
    if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
  }
  roots.forEach(::collect)
  return found.toList()
}

private fun Host.shownViews(name: String) = viewsWithId(name).filter { it.isShown }

private fun Host.describeView(name: String): String {
  val view = viewsWithId(name).let { all -> all.firstOrNull { it.isShown } ?: all.firstOrNull() } ?: return "none"
  val adapter = (view as? RecyclerView)?.adapter as? PictureImageGridAdapter
  val detail = when {
    adapter != null -> " " + (listOfNotNull("camera".takeIf { adapter.isDisplayCamera }) + adapter.data.map { it.fileName }).toString()
    view is TextView -> " \"${view.text}\""
    else -> ""
  }
  return view.javaClass.simpleName + detail + if (view.isShown) "" else " (hidden)"
}
