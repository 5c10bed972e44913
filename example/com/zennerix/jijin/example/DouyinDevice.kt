package com.zennerix.jijin.example

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The device's part in sharing to the video app and in web views:
 * `@install PACKAGE` installs an app; `@serve PORT DIR` serves DIR's files over http on 127.0.0.1
 * (port 0: any free port), printing each request with its non-standard headers; `@content URI FILE`
 * lets a content provider hand out FILE at URI; `@loaded ID` lets the WebView in view ID finish loading
 * its page.
 */
fun Host.installDouyinDevice() {
  // A new host is a new app process: FileProvider's per-process cache of share roots starts empty (each
  // Robolectric test has its own external files dir).
  ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  device["install"] = { name ->
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = name
      applicationInfo = ApplicationInfo().apply { packageName = name }
    })
  }
  device["serve"] = { arg ->
    val (port, dir) = arg.split(' ', limit = 2)
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port.toInt()), 0)
    server.createContext("/") { exchange ->
      val headers = exchange.requestHeaders.filterKeys { it !in setOf("Host", "Accept", "Connection", "User-agent") }
      out("  server ${exchange.requestMethod} ${exchange.requestURI} ${headers.toSortedMap()}")
      val file = File(dir, exchange.requestURI.path)
      if (!file.isFile) {
        exchange.sendResponseHeaders(404, -1)
      } else {
        exchange.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(200, if (head) -1 else file.length())
        if (!head) exchange.responseBody.use { file.inputStream().copyTo(it) }
      }
      exchange.close()
    }
    server.start()
    closers += Closeable { server.stop(0) }
    out("  serving $dir at http://127.0.0.1:${server.address.port}/")
  }
  device["content"] = { arg ->
    val (uri, path) = arg.split(' ', limit = 2)
    shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.parse(uri)) { File(path).inputStream() }
  }
  device["loaded"] = { id ->
    val webView = webViewIn(views[id]?.first ?: error("No view $id")) ?: error("No WebView in $id")
    shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
  }
}

private fun webViewIn(view: View): WebView? = when (view) {
  is WebView -> view
  is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
  else -> null
}
