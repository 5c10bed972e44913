/*
 * Robolectric tests that drive JjPag views through Host script lines such as "@view", "@props",
 * "@detach" and "v.play()". They read back two things: the renderer's toString, a run of
 * "key=value" pairs, and the event lines Host prints. The remote-source test serves files from a
 * local MockWebServer and works out each cache file name itself, so it can check the cache folder
 * directly.
 */
package expo.modules.jjpag

import android.view.ViewGroup
import com.zennerix.jijin.example.Host
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JjPagViewTest {
  /**
   * Every line Host prints goes here in order and is never cleared, so events() sees all events
   * since the host was built.
   */
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }

  @After
  fun close() = host.close()

  /** What the view's renderer holds. */
  private fun state(id: String) = (host.views.getValue(id).first as ViewGroup).getChildAt(0).toString()

  private fun run(vararg script: String) = script.forEach(host::run)

  /**
   * Event lines start with "  event <id>."; the name is the text from the first dot to the next
   * space, so "  event v.onAnimationStart ..." yields "onAnimationStart".
   */
  private fun events(id: String) = lines.filter { it.startsWith("  event $id.") }.map { it.substringAfter('.').substringBefore(' ') }

  @Test
  fun remoteSourceIsDownloadedOnceIntoTheCacheAndTheNewestSourceWins() {
    val server = MockWebServer()
    server.setDispatcher(object : Dispatcher() {
      // Only /a.pag answers at once; the two delayed paths leave 800 ms to act while a download is
      // still running, and any other path, such as /gone.pag, gets 404.
      override fun dispatch(request: RecordedRequest) = when (request.path) {
        "/a.pag" -> MockResponse().setBody("PAG a")
        "/slow.pag", "/late.pag" -> MockResponse().setBody("PAG slow").setBodyDelay(800, TimeUnit.MILLISECONDS)
        else -> MockResponse().setResponseCode(404)
      }
    })
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    fun url(path: String) = "http://127.0.0.1:${server.port}$path"
    val dir = File(host.app.cacheDir, "jjpag")
    // The cache file is the lowercase hex SHA-1 of the whole URL plus ".pag", so the port is part
    // of the name.
    fun cached(path: String) = File(dir, MessageDigest.getInstance("SHA-1").digest(url(path).toByteArray()).joinToString("") { "%02x".format(it) } + ".pag")
    try {
      run("@view v JjPag.JjPagView {\"autoPlay\": true}", "@props v {\"source\": \"${url("/a.pag")}\"}")
      // Once loaded, the renderer's composition is the cached file path, not the URL.
      host.waitFor(5000) { "composition=${cached("/a.pag").path} " in state("v") }
      assertEquals("PAG a", cached("/a.pag").readText())
      assertEquals(listOf("onAnimationStart"), events("v"))

      // Setting the same URL again shows the cached file at once, and the request count stays at
      // 1.
      run("@props v {\"source\": \"${url("/a.pag")}\"}")
      assertTrue(state("v"), "composition=${cached("/a.pag").path} " in state("v"))
      assertEquals(1, server.requestCount)

      run("@props v {\"source\": \"${url("/gone.pag")}\"}")
      // After the 404 arrives and 300 more, the folder holds only a.pag, so a failed download
      // leaves no file behind.
      host.waitFor(5000) { server.requestCount == 2 }
      run("@wait 300")
      assertEquals(listOf(cached("/a.pag")), dir.listFiles()!!.toList())

      // The slow download still finishes and is cached, but the view keeps a.pag, the source set
      // last.
      run("@props v {\"source\": \"${url("/slow.pag")}\"}", "@props v {\"source\": \"${url("/a.pag")}\"}")
      host.waitFor(5000) { cached("/slow.pag").exists() }
      run("@wait 300")
      assertTrue(state("v"), "composition=${cached("/a.pag").path} " in state("v"))

      // A second view of a source still downloading loads only the whole file, once its own download ends.
      run("@props v {\"source\": \"${url("/late.pag")}\"}", "@wait 300", "@view w JjPag.JjPagView {\"source\": \"${url("/late.pag")}\"}")
      // Right after creation w has no composition, so it did not open the partly written file.
      assertTrue(state("w"), state("w").startsWith("composition=null "))
      host.waitFor(5000) { "composition=${cached("/late.pag").path} " in state("w") }
      assertEquals("PAG slow", cached("/late.pag").readText())
    } finally {
      // In finally so a failing assertion does not leave the server running.
      server.shutdown()
    }
  }

  @Test
  fun fileAbsoluteAndAssetSourcesKeepRepeatCountAndScaleMode() {
    val b = File(host.app.filesDir, "b.pag").apply { writeText("PAG b") }
    val c = File(host.app.filesDir, "c.pag").apply { writeText("PAG c") }
    run("@view v JjPag.JjPagView {\"autoPlay\": false, \"repeatCount\": 2, \"scaleMode\": \"Zoom\"}", "@props v {\"source\": \"file://${b.path}\"}")
    assertTrue(state("v"), state("v").startsWith("composition=${b.path} repeatCount=2 scaleMode=Zoom "))
    // With autoPlay false, loading alone emits no event.
    assertEquals(emptyList<String>(), events("v"))
    run("v.play()")
    // All three events are there when play() returns; repeatCount 2 gives one repeat between start
    // and end.
    assertEquals(listOf("onAnimationStart", "onAnimationRepeat", "onAnimationEnd"), events("v"))

    run("@props v {\"source\": \"${c.path}\"}")
    assertTrue(state("v"), state("v").startsWith("composition=${c.path} repeatCount=2 scaleMode=Zoom "))
    run("@props v {\"source\": \"pag/heart.pag\"}")
    assertTrue(state("v"), state("v").startsWith("composition=assets/pag/heart.pag repeatCount=2 scaleMode=Zoom "))

    // autoPlay and source in the creation props start playback once.
    run("@view w JjPag.JjPagView {\"autoPlay\": true, \"source\": \"pag/star.pag\"}")
    assertEquals(listOf("onAnimationStart"), events("w"))
  }

  @Test
  fun playPauseStopProgressAndLeavingTheWindow() {
    run("@view v JjPag.JjPagView {\"source\": \"pag/star.pag\"}")
    run("v.play()")
    run("v.setProgress(0.5)")
    // Setting progress while playing keeps playing; pause keeps the progress.
    assertTrue(state("v"), state("v").contains("progress=0.5 playing=true"))
    run("v.pause()")
    assertTrue(state("v"), state("v").contains("progress=0.5 playing=false"))
    run("v.play()")
    run("v.stop()")
    // Play after pause emits a second start, and stop emits a cancel rather than an end.
    assertEquals(listOf("onAnimationStart", "onAnimationStart", "onAnimationCancel"), events("v"))
    run("v.play()")
    run("@detach v")
    assertEquals("onAnimationCancel", events("v").last())
    // Detaching from the window while playing cancels, stops and reports the cache as free.
    assertTrue(state("v"), state("v").endsWith("playing=false cache=free"))
  }

  @Test
  fun imageViewTakesItsPropsAndKeepsTheLastGoodComposition() {
    run(
      "@view i JjPag.JjPagImageView {\"repeatCount\": 3, \"renderScale\": 0.5, \"cacheAllFramesInMemory\": true, \"scaleMode\": \"Zoom\"}",
      "@props i {\"source\": \"pag/heart.pag\"}"
    )
    // The exact string also pins the order of the keys the image renderer prints.
    assertEquals("composition=assets/pag/heart.pag repeatCount=3 scaleMode=Zoom renderScale=0.5 cacheAllFramesInMemory=true playing=false", state("i"))
    run("i.play()")
    assertTrue(state("i"), state("i").endsWith("playing=true"))
    run("@view j JjPag.JjPagImageView {\"autoPlay\": true, \"source\": \"pag/star.pag\"}", "@props j {\"source\": \"pag/missing.pag\"}")
    // A missing source leaves j on star.pag and still playing.
    assertTrue(state("j"), state("j").startsWith("composition=assets/pag/star.pag ") && state("j").endsWith("playing=true"))
  }

  @Test
  fun scaleModesMapTheSameWhetherSetBeforeOrAfterTheSource() {
    run("@view v JjPag.JjPagView {\"source\": \"pag/heart.pag\"}", "@view i JjPag.JjPagImageView {\"source\": \"pag/heart.pag\"}")
    // Each pair is the mode set and the name the renderer shows; "Fill" shows as LetterBox.
    for ((mode, name) in listOf("Zoom" to "Zoom", "Stretch" to "Stretch", "None" to "None", "LetterBox" to "LetterBox", "Fill" to "LetterBox")) {
      for (id in listOf("v", "i")) {
        // Setting Zoom first makes every other mode a change from a known value.
        run("@props $id {\"scaleMode\": \"Zoom\"}", "@props $id {\"scaleMode\": \"$mode\"}")
        assertTrue("$mode $id: ${state(id)}", "scaleMode=$name " in state(id))
        run("@props $id {\"source\": \"pag/star.pag\"}")
        assertTrue("$mode $id reloaded: ${state(id)}", "scaleMode=$name " in state(id))
      }
    }
  }

  @Test
  fun aFailedLoadIsNotPlayedLaterButPropsStillReachTheRenderer() {
    run("@view v JjPag.JjPagView {\"source\": \"pag/heart.pag\"}", "@props v {\"source\": \"pag/missing.pag\"}")
    // autoPlay set after the failed load starts nothing, yet repeatCount still reaches the
    // renderer.
    run("@props v {\"autoPlay\": true, \"repeatCount\": 4}")
    assertEquals(emptyList<String>(), events("v"))
    assertTrue(state("v"), "repeatCount=4 " in state("v"))
    run("@props v {\"source\": \"pag/star.pag\"}")
    // The next good source loads with the earlier repeatCount, and autoPlay now starts it.
    assertTrue(state("v"), state("v").startsWith("composition=assets/pag/star.pag repeatCount=4 "))
    assertEquals("onAnimationStart", events("v").firstOrNull())
  }
}
