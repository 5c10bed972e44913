/*
 * Tests the Motion Photo badge, the preview player and the save call through full Host runs. run()
 * resets the library's double-open guard, builds a fresh host over five example files, runs the
 * script and then an optional block on the still-open host. It returns what was printed once the
 * host is closed. The save tests call saveLivePhotoToLibrary directly under a chosen "@phone"
 * profile and read the saved item back through the content resolver.
 */
package expo.modules.jjpictureselector

import android.net.Uri
import com.luck.picture.lib.utils.DoubleUtils
import com.zennerix.jijin.example.Host
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotionPhotoJobsTest {
  @get:Rule val dir = TemporaryFolder()
  private val open = "@start JjPictureSelector.openPictureSelector({\"mediaType\":\"photo\"})"
  /**
   * Added in this order, so the grid lists them newest first and, in photo mode, without
   * sibling.mp4.
   */
  private val media = listOf("plain.jpg", "sibling.mp4", "sibling.jpg", "legacy.jpg", "container.jpg").map { "@media examples/motion/$it" }
  private val grid = listOf(
    "  container.jpg: live badge", "  legacy.jpg: live badge", "  sibling.jpg: live badge", "  plain.jpg: no badge"
  )

  private fun run(vararg lines: String, then: Host.() -> Unit = {}): List<String> {
    // The library ignores an open within 500 ms of the last one by the clock, which restarts each test.
    DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
    val out = mutableListOf<String>()
    Host { out += it }.use { host ->
      (listOf("@permission android.permission.READ_MEDIA_IMAGES") + media + lines).forEach(host::run)
      host.then()
    }
    return out
  }

  @Test
  fun gridBadgesMotionPhotosOnceAndKeepsTheCheck() {
    // After the first pass container.jpg's file turns plain: the second pass keeps the cached check.
    val out = run(open, "@wait", "@live grid", "@back", "@live file examples/motion/plain.jpg container.jpg", open, "@wait", "@live grid")
    // Both passes print the same four badge lines.
    assertEquals(grid + grid, out.filter { it.endsWith("badge") })
  }

  @Test
  fun previewPlaysTheExtractedVideo() {
    // recycler 1 is the first photo after the camera cell, container.jpg.
    val out = run(open, "@wait", "@tap recycler 1", "@wait", "@live", "@live tap", "@wait", "@live", "@live tap", "@live", "@live page 3", "@wait", "@live")
    // After the second tap the button is back with the player at END; on page 3 neither the button
    // nor the video shows.
    assertEquals(
      listOf("shown, video hidden, player none", "hidden, video shown, player STARTED", "shown, video hidden, player END", "hidden, video hidden, player END"),
      out.filter { it.startsWith("  play button") }.map { it.substringAfter("button ") }
    )
    // container.jpg was the fifth file added, so the extracted video's name starts with 5_; it
    // holds 40 bytes.
    assertTrue(out.toString(), out.any { Regex("  player opens file://.*/jj_motion_photos/5_\\d+_motion.mp4 \\(40 bytes\\)").matches(it) })
  }

  @Test
  fun aVideoThatCannotOpenBringsThePlayButtonBack() {
    val out = run(open, "@wait", "@tap recycler 1", "@wait") {
      // Deleting the extracted videos before the tap makes the open fail, so the button stays
      // shown and nothing plays.
      File(app.cacheDir, "jj_motion_photos").deleteRecursively()
      listOf("@live tap", "@live").forEach { run(it) }
    }
    assertEquals(listOf("shown, video hidden, player END"), out.filter { it.startsWith("  play button") }.map { it.substringAfter("button ") })
  }

  @Test
  fun saveLivePhotoToLibraryByDevice() {
    val source = File("examples/motion/container.jpg")
    val output = File(dir.root, "out.mp4")
    val out = mutableListOf<String>()
    Host { out += it }.use { host ->
      fun save(path: String) = host.call("JjPictureSelector.saveLivePhotoToLibrary(\"$path\", \"$output\")") as Map<*, *>?
      fun saved(result: Map<*, *>?) = host.app.contentResolver.openInputStream(Uri.parse(result!!["uri"] as String))!!.use { it.readBytes() }

      // Under this profile the whole file is saved as an image Motion Photo.
      host.run("@phone Google Pixel")
      val image = save(source.path)
      assertEquals(listOf("motion_photo", "image", "system_gallery_motion_photo"), image!!.values.take(3))
      assertArrayEquals(source.readBytes(), saved(image))

      // Under this profile only the embedded video is saved, the file's last 40 bytes, both to the
      // video store and to the output path.
      host.run("@phone Xiaomi Redmi")
      val video = save("file://" + source.absolutePath)
      assertEquals(listOf("video_fallback", "video", "video_fallback"), video!!.values.take(3))
      assertTrue((video["uri"] as String).startsWith("content://media/external/video/"))
      assertArrayEquals(source.readBytes().let { it.copyOfRange(it.size - 40, it.size) }, saved(video))
      assertArrayEquals(saved(video), output.readBytes())

      // A photo with no video and a missing file each reject; the missing path appears absolute in
      // the message.
      save("examples/motion/plain.jpg")
      save("examples/motion/missing.jpg")
    }
    assertEquals(
      listOf(
        "  rejected SAVE_MOTION_PHOTO_ERROR: Failed to save Motion Photo: examples/motion/plain.jpg is not a Motion Photo",
        "  rejected SAVE_MOTION_PHOTO_ERROR: Failed to save Motion Photo: ${File("examples/motion/missing.jpg").absolutePath} (No such file or directory)"
      ),
      out.filter { it.contains("rejected") }
    )
  }

  /**
   * Saves under the first profile and returns the result map with the bytes read back from its
   * URI.
   */
  private fun saveOnGoogle(host: Host, source: String): Pair<Map<*, *>, ByteArray> {
    host.run("@phone Google Pixel")
    val result = host.call("JjPictureSelector.saveLivePhotoToLibrary(\"$source\", \"${dir.root}/out.mp4\")") as Map<*, *>
    return result to host.app.contentResolver.openInputStream(Uri.parse(result["uri"] as String))!!.use { it.readBytes() }
  }

  @Test
  fun photoWithSeparateVideoSavesTheVideo() {
    Host {}.use { host ->
      val (result, saved) = saveOnGoogle(host, "examples/motion/sibling.jpg")
      // The sibling video is saved as a video even under a Motion Photo profile, and copied to
      // out.mp4.
      assertEquals(listOf("video_fallback", "video", "system_gallery_motion_photo"), result.values.take(3))
      assertArrayEquals(File("examples/motion/sibling.mp4").readBytes(), saved)
      assertArrayEquals(saved, File(dir.root, "out.mp4").readBytes())
    }
  }

  @Test
  fun galleryItemSavesAsMotionPhoto() {
    Host {}.use { host ->
      host.run("@media examples/motion/container.jpg")
      // A content URI of an added gallery item saves the whole file as a Motion Photo.
      val (result, saved) = saveOnGoogle(host, "content://media/external/images/media/1")
      assertEquals(listOf("motion_photo", "image"), result.values.take(2))
      assertArrayEquals(File("examples/motion/container.jpg").readBytes(), saved)
    }
  }
}
