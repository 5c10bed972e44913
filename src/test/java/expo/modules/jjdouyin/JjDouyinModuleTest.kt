/*
 * Checks the JjDouyin module through the script host. It covers constants and events, the web
 * view's onLoad, detecting the video app's package, and sharing. Each media source is copied into
 * shareData: a data URI, a path, a file URI, a content URI, or a web address fetched with headers.
 * The copy is sent to the video app as a content URI in an ACTION_SEND intent, with a caption
 * built from the title and hashtags. share() asserts that the call resolved true and returns the
 * intent it started.
 */
package expo.modules.jjdouyin

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.zennerix.jijin.example.Host
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JjDouyinModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val out = mutableListOf<String>()
  private lateinit var host: Host

  @Before
  fun startHost() {
    host = Host { out += it }
  }

  @After
  fun closeHost() = host.close()

  /**
   * The media string is JSON-quoted so paths and data URIs reach the script intact. The config
   * goes in as raw script text.
   */
  private fun shareCall(media: String, type: String, config: String, fn: String) =
    host.call("JjDouyin.$fn(${JSONObject.quote(media)}, \"$type\", $config)")

  /** Shares [media]: the call resolves true and starts an activity, whose intent is returned. */
  private fun share(media: String, type: String = "image", config: String = "null", fn: String = "shareToFeed"): Intent {
    val result = shareCall(media, type, config, fn)
    assertEquals(out.toString(), true, result)
    // The intent the call started, taken from the application shadow's queue.
    return shadowOf(host.app).nextStartedActivity
  }

  private fun Intent.stream() = getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

  /** The copy the shared content URI names, in shareData. */
  private fun Intent.copy() = File(File(host.app.getExternalFilesDir(null), "shareData"), stream().lastPathSegment!!)

  private fun file(name: String, vararg bytes: Byte) = tmp.newFile(name).apply { writeBytes(bytes) }

  @Test
  fun basicCallsResolveAndSendOnChange() {
    assertEquals(Math.PI, host.call("JjDouyin.PI"))
    assertTrue((host.call("JjDouyin.hello()") as String).startsWith("Hello world!"))
    assertEquals(true, host.call("JjDouyin.initSDK(\"key\")"))
    host.call("JjDouyin.setValueAsync(\"x\")")
    assert(out.contains("  event JjDouyin.onChange {\"value\":\"x\"}")) { out }
  }

  @Test
  fun viewLoadsItsUrlAndSendsOnLoad() {
    host.run("@view web JjDouyin.JjDouyinView {\"url\": \"http://127.0.0.1:9/page\"}")
    host.run("@loaded web")
    assertTrue(out.toString(), out.contains("  event web.onLoad {\"url\":${JSONObject.quote("http://127.0.0.1:9/page")}}"))
  }

  @Test
  fun douyinIsInstalledOnceItsPackageIs() {
    assertEquals(false, host.call("JjDouyin.isDouyinInstalled()"))
    host.run("@install com.ss.android.ugc.aweme")
    assertEquals(true, host.call("JjDouyin.isDouyinInstalled()"))
  }

  @Test
  fun shareSendsACopyOfTheMediaToTheVideoApp() {
    val intent = share("data:image/png;base64,$PNG", config = """{"title":"t","hashtags":["a","#b"]}""", fn = "shareToDaily")
    assertEquals(Intent.ACTION_SEND, intent.action)
    assertEquals("com.ss.android.ugc.aweme", intent.`package`)
    assertEquals("image/png", intent.type)
    // Each hashtag gains a leading # unless it already has one, and the tags follow the title
    // after a space.
    assertEquals("t #a #b", intent.getStringExtra(Intent.EXTRA_TEXT))
    // The receiving app is given read access to the content URI.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals("com.zennerix.jijin.fileprovider", intent.stream().authority)
    assertTrue(intent.copy().name, intent.copy().name.endsWith(".png"))
    assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), intent.copy().readBytes())
  }

  @Test
  fun shareCopiesFromAPathAContentUriAndAServerWithItsHeaders() {
    val jpeg = file("p.JPEG", 1, 2, 3)
    val local = share(jpeg.path)
    // An upper-case .JPEG extension still gives image/jpeg.
    assertEquals("image/jpeg", local.type)
    assertArrayEquals(jpeg.readBytes(), local.copy().readBytes())
    assertArrayEquals(jpeg.readBytes(), share("file://${jpeg.path}").copy().readBytes())

    // Maps this content URI to the local file, so the module reads the same bytes through the
    // resolver.
    host.run("@content content://media/external/images/media/7 ${jpeg.path}")
    val content = share("content://media/external/images/media/7")
    assertEquals("image/jpeg", content.type)
    assertArrayEquals(jpeg.readBytes(), content.copy().readBytes())

    host.run("@serve 0 ${tmp.root}")
    // Port 0 lets the server pick a free port, which is read back from its "serving" line.
    val port = out.last { it.startsWith("  serving") }.substringAfterLast(':').trimEnd('/')
    val web = share("http://127.0.0.1:$port/p.JPEG", config = """{"headers":{" X-Token ":" abc ","  ":"x"}}""")
    // Header names and values are trimmed and a blank name is dropped, so the server sees a single
    // header with value abc.
    assertTrue(out.toString(), out.contains("  server GET /p.JPEG {X-token=[abc]}"))
    assertArrayEquals(jpeg.readBytes(), web.copy().readBytes())
  }

  @Test
  fun aMissingPathRejects() {
    shareCall("/nowhere/a.jpg", "image", "null", "shareToFeed")
    assertEquals("  rejected ERR_UNEXPECTED: Invalid path: /nowhere/a.jpg", out.last())
  }

  @Test
  fun extensionComesFromTheDataMimeTypeOrThePath() {
    // The extension of the shared copy's file name.
    fun ext(media: String, type: String = "image") = share(media, type).copy().name.substringAfterLast('.')
    // A data URI's MIME subtype sets the extension whatever its case. An unknown type falls back
    // to mp4 for video and jpg otherwise.
    assertEquals("webp", ext("data:IMAGE/WEBP;base64,AA=="))
    assertEquals("mkv", ext("data:video/x-matroska;base64,AA==", "video"))
    assertEquals("mp4", ext("data:application/x-what;base64,AA==", "video"))
    assertEquals("jpg", ext("data:application/x-what;base64,AA=="))
    // From a path the extension is lower-cased. An unrecognised extension, or one that does not
    // fit the type, falls back the same way, and a video path with no extension gets mp4.
    assertEquals("png", ext(file("a.PNG", 1).path))
    assertEquals("jpg", ext(file("a.bmp", 1).path))
    assertEquals("mov", ext(file("a.MOV", 1).path, "video"))
    assertEquals("mp4", ext(file("clip", 1).path, "video"))
    assertEquals("jpg", ext(file("a.mp4", 1).path, "photo"))
  }

  @Test
  fun captionJoinsTitleAndHashtags() {
    fun caption(config: String) = share("data:image/png;base64,$PNG", config = config).getStringExtra(Intent.EXTRA_TEXT)
    // A string of hashtags splits on commas, spaces and newlines, and repeated leading # signs
    // collapse to one.
    assertEquals("#a #b", caption("""{"hashtags":"a, b"}"""))
    assertEquals("#x #y #z", caption("""{"hashtags":"##x y\nz"}"""))
    // Blank or null tags and a blank title are dropped. With nothing left, the intent carries no
    // text extra.
    assertEquals("t", caption("""{"title":"t","hashtags":[" ", null]}"""))
    assertEquals("#a", caption("""{"title":" ","hashtags":["a"]}"""))
    assertNull(caption("""{"title":""}"""))
    assertNull(caption("null"))
  }

  private companion object {
    const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4XmMwSHgAAAI0AXHEXiq+AAAAAElFTkSuQmCC"
  }
}
