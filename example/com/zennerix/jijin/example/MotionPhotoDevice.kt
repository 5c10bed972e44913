package com.zennerix.jijin.example

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.luck.picture.lib.adapter.PictureImageGridAdapter
import expo.modules.jjpictureselector.R
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The device's part for JjPictureSelector's Motion Photos: which phone it reports, a file changing on
 * its storage, the screen giving a video view its surface, and the video player (each file there plays a second).
 */
fun Host.installMotionPhotoDevice() {
  var player: MediaPlayer? = null
  ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
  ShadowMediaPlayer.setMediaInfoProvider { source ->
    val uri = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
    val file = Uri.parse(uri).path?.let(::File)
    out("  player opens $uri (${file?.length()} bytes)")
    // As on the phone, a file that is no longer there does not open.
    if (uri.startsWith("file:") && file?.exists() != true) throw FileNotFoundException(uri)
    ShadowMediaPlayer.MediaInfo(1000, 0)
  }

  // `@phone MANUFACTURER [BRAND]`: the phone's maker (and brand, the maker when left out).
  device["phone"] = { arg ->
    val words = arg.split(' ').filter { it.isNotBlank() }
    ShadowBuild.setManufacturer(words[0])
    ShadowBuild.setBrand(words.getOrElse(1) { words[0] })
  }

  // `@live grid`: each grid item and its live badge. `@live`: the preview's play button and video.
  // `@live tap`: taps the shown play button or video. `@live page N`: the preview pages to item N.
  // `@live file FROM NAME`: DCIM/Camera/NAME on the phone now holds FROM's bytes (the gallery keeps its entry).
  device["live"] = { arg ->
    val words = arg.split(' ').filter { it.isNotBlank() }
    val root = topActivity?.window?.decorView ?: error("No activity")
    when (words.firstOrNull()) {
      "grid" -> {
        val list = root.all().filterIsInstance<RecyclerView>().first { it.adapter is PictureImageGridAdapter }
        val adapter = list.adapter as PictureImageGridAdapter
        adapter.data.forEachIndexed { index, media ->
          val badge = list.findViewHolderForAdapterPosition(if (adapter.isDisplayCamera) index + 1 else index)
            ?.itemView?.findViewById<View>(R.id.jj_live_photo_badge)
          out("  ${media.fileName}: ${if (badge?.isShown == true) "live badge" else "no badge"}")
        }
      }
      "tap" -> {
        val shown = root.all().filter { it.isShown }
        (shown.firstOrNull { it is ImageButton && it.contentDescription == "播放 Live 图" } ?: shown.firstOrNull { it is TextureView }
          ?: error("No play button or video shown")).performClick()
        idle()
        // The screen gives a video view that has just shown its surface.
        root.all().filterIsInstance<TextureView>().filter { it.isShown && !it.isAvailable }
          .forEach { it.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), it.width, it.height) }
      }
      "page" -> root.all().filterIsInstance<ViewPager2>().first { it.isShown }.setCurrentItem(words[1].toInt(), false)
      "file" -> File(words[1]).copyTo(File(android.os.Environment.getExternalStoragePublicDirectory("DCIM/Camera"), words[2]), overwrite = true)
      null -> {
        val shown = root.all().filter { it.isShown }
        val button = shown.any { it is ImageButton && it.contentDescription == "播放 Live 图" }
        val video = shown.any { it is TextureView }
        val state = player?.let { shadowOf(it).state }
        out("  play button ${if (button) "shown" else "hidden"}, video ${if (video) "shown" else "hidden"}, player ${state ?: "none"}")
      }
      else -> error("Unknown @live $arg")
    }
  }
}

private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
