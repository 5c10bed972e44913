/*
 * Checks MotionPhotoExtractor on files in a temporary folder: extract() writes the bytes and
 * passes a file URI with the name, and the pair's URIs are read back as files. Cases cover both
 * XMP forms, which split off the cover and the video, XMP that misses the video header, a file
 * already named as a video, and pairing with a same-named sibling video.
 */
package expo.modules.jjpictureselector

import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MotionPhotoExtractorTest {
  @get:Rule val dir = TemporaryFolder()
  private val mp4 = MotionPhotoBytes.MP4

  private fun extract(name: String, bytes: ByteArray): MotionPhotoPair? {
    val file = File(dir.root, name).apply { writeBytes(bytes) }
    // The same name is given for both name arguments.
    return MotionPhotoExtractor.extract(RuntimeEnvironment.getApplication(), Uri.fromFile(file).toString(), null, name, name)
  }

  private fun bytesOf(uri: String) = File(Uri.parse(uri).path!!).readBytes()

  @Test
  fun bothMetadataFormsGiveCoverAndVideo() {
    // Padding 3 puts three zero bytes between the JPEG end and the video.
    val padded = MotionPhotoBytes.container(padding = 3)
    val container = extract("c.jpg", padded)!!
    assertArrayEquals(mp4, bytesOf(container.pairedVideoUri))
    // The cover ends where the primary's padding starts.
    assertArrayEquals(padded.copyOf(padded.size - mp4.size - 3), bytesOf(container.photoUri))
    assertTrue(container.pairedVideoUri.endsWith(".mp4"))

    val legacyBytes = MotionPhotoBytes.legacy()
    val legacy = extract("l.jpg", legacyBytes)!!
    assertArrayEquals(mp4, bytesOf(legacy.pairedVideoUri))
    assertArrayEquals(legacyBytes.copyOf(legacyBytes.size - mp4.size), bytesOf(legacy.photoUri))

    // The item's video mime picks the extension: quicktime gives .mov.
    assertTrue(extract("q.jpg", MotionPhotoBytes.container(mime = "video/quicktime"))!!.pairedVideoUri.endsWith(".mov"))
  }

  @Test
  fun noMotionPhotoWithoutVideoHeaderOrMetadata() {
    assertNull(extract("plain.jpg", MotionPhotoBytes.jpeg()))
    // The length in the XMP must land on an MP4 header.
    assertNull(extract("off.jpg", MotionPhotoBytes.container(length = mp4.size - 2)))
    // A length beyond the file size also gives no pair.
    assertNull(extract("long.jpg", MotionPhotoBytes.container(length = 100_000)))
    // A file named .mp4 is not treated as a photo.
    assertNull(extract("raw.mp4", MotionPhotoBytes.container()))
  }

  @Test
  fun siblingVideoOfSameBaseNamePairs() {
    File(dir.root, "s.mp4").writeBytes(mp4)
    val pair = extract("s.jpg", MotionPhotoBytes.jpeg())!!
    assertArrayEquals(mp4, bytesOf(pair.pairedVideoUri))
    // A sibling pair keeps the photo bytes unchanged.
    assertArrayEquals(MotionPhotoBytes.jpeg(), bytesOf(pair.photoUri))
    // A sibling that is no video does not count.
    File(dir.root, "t.mp4").writeBytes(MotionPhotoBytes.jpeg())
    assertNull(extract("t.jpg", MotionPhotoBytes.jpeg()))
  }
}
