package com.zennerix.jijin.example

import android.view.ViewGroup
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * JjPag's device commands: a small web server on 127.0.0.1 for remote PAG sources, a view's renderer
 * state, the download cache, and a view leaving the window.
 */
fun Host.installPagDevice() {
  val routes = mutableMapOf<String, Pair<Int, Long>>()
  val server by lazy {
    MockWebServer().apply {
      setDispatcher(object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
          val (status, delay) = routes[request.path] ?: (404 to 0L)
          out("  http ${request.method} ${request.path} -> $status")
          return MockResponse().setResponseCode(status).setBody("PAG ${request.path}").setBodyDelay(delay, TimeUnit.MILLISECONDS)
        }
      })
      Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
      start(InetAddress.getByName("127.0.0.1"), 0)
      closers += Closeable { shutdown() }
    }
  }
  fun url(path: String) = "http://127.0.0.1:${server.port}$path"
  val cacheDir = File(app.cacheDir, "jjpag")
  fun cacheName(path: String) = MessageDigest.getInstance("SHA-1").digest(url(path).toByteArray()).joinToString("") { "%02x".format(it) } + ".pag"

  // `@pagserve PATH STATUS [DELAY_MS]`: the server answers PATH with STATUS, the body after DELAY_MS.
  device["pagserve"] = { arg ->
    val parts = arg.split(' ')
    routes[parts[0]] = parts[1].toInt() to (parts.getOrNull(2)?.toLong() ?: 0L)
    server
  }
  // `@pagfile NAME`: puts a placeholder PAG file at files/NAME in the app's data folder.
  device["pagfile"] = { name -> File(app.filesDir, name).writeText("PAG $name") }
  // `@pagsource ID http|file|path NAME`: sets the view's source prop to the server's URL for NAME, or to
  // files/NAME as a file:// URL or as an absolute path.
  device["pagsource"] = { arg ->
    val (id, kind, name) = arg.split(' ')
    val source = when (kind) {
      "http" -> url(name)
      "file" -> "file://" + File(app.filesDir, name).path
      else -> File(app.filesDir, name).path
    }
    device.getValue("props")("$id {\"source\":\"$source\"}")
  }
  // `@pag ID`: prints what the view's renderer holds (a downloaded file shows as cache:PATH, files/NAME
  // as files/NAME).
  device["pag"] = { id ->
    var state = (views[id]?.first as? ViewGroup ?: error("No view $id")).getChildAt(0).toString()
    routes.keys.forEach { state = state.replace(File(cacheDir, cacheName(it)).path, "cache:$it") }
    out("  renderer $id: ${state.replace(app.filesDir.path, "files")}")
  }
  // `@pagcache`: lists the download cache (cache/jjpag), naming each file by the path whose URL it holds.
  device["pagcache"] = {
    val files = cacheDir.listFiles().orEmpty().sortedBy { it.name }
    if (files.isEmpty()) out("  cache empty")
    files.forEach { f -> out("  cache ${routes.keys.firstOrNull { cacheName(it) == f.name } ?: f.name} (${f.length()} bytes)") }
  }
  // `@detach ID`: takes the view out of the window.
  device["detach"] = { id -> (views[id]?.first ?: error("No view $id")).let { (it.parent as ViewGroup).removeView(it) } }
}
