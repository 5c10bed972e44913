/*
 * Exposes an Expo native module that hands an image or video to the com.ss.android.ugc.aweme app
 * through an ACTION_SEND intent, along with sample members and a view whose url prop loads a page.
 * Each share call builds a caption and optional HTTP headers from the config map. prepareShareUri
 * then copies the media from a data URI, a local path, a content URI or an HTTP(S) URL into a new
 * file under the app's external files directory and wraps it in a FileProvider URI. That URI gets
 * a read grant for the target package before shareViaIntent launches it, so the copy has to finish
 * first.
 */
package expo.modules.jjdouyin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class JjDouyinModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JjDouyin")

    Constant("PI") { Math.PI }

    Events("onChange")

    Function("hello") { "Hello world! ðŸ‘‹" }

    AsyncFunction("setValueAsync") { value: String ->
      sendEvent("onChange", mapOf("value" to value))
    }

    // SDKåˆå§‹åŒ–æ–¹æ³•
    AsyncFunction("initSDK") { appKey: String ->
      true
    }

    // æ£€æŸ¥æ˜¯å¦å®‰è£…äº†æŠ–éŸ³
    AsyncFunction("isDouyinInstalled") {
      // Looks the package up by name; only NameNotFoundException is turned into false, and any
      // other exception propagates.
      val ctx = requireContext()
      try {
        ctx.packageManager.getApplicationInfo("com.ss.android.ugc.aweme", 0)
        true
      } catch (_: PackageManager.NameNotFoundException) {
        false
      }
    }

    // åˆ†äº«åˆ°æ—¥å¸¸
    AsyncFunction("shareToDaily") { mediaPath: String, mediaType: String, config: Map<String, Any>? ->
      val ctx = requireContext()
      // Any mediaType other than exactly "video" is treated as an image.
      val isVideo = mediaType == "video"
      val text = composeCaption(config)
      val headers = parseHeaders(config)
      // The copy must exist before the grant and the launch, since both use the URI returned here;
      // an exception at any step rejects the call.
      val contentUri = prepareShareUri(ctx, mediaPath, isVideo, headers)
      grantAwemeUriPermission(ctx, contentUri)
      shareViaIntent(ctx, contentUri, isVideo, text)
      true
    }

    // åˆ†äº«åˆ°æŽ¨è
    AsyncFunction("shareToFeed") { mediaPath: String, mediaType: String, config: Map<String, Any>? ->
      val ctx = requireContext()
      // Same pipeline as shareToDaily, so both build an identical intent.
      val isVideo = mediaType == "video"
      val text = composeCaption(config)
      val headers = parseHeaders(config)
      val contentUri = prepareShareUri(ctx, mediaPath, isVideo, headers)
      grantAwemeUriPermission(ctx, contentUri)
      shareViaIntent(ctx, contentUri, isVideo, text)
      true
    }

    View(JjDouyinView::class) {
      Prop("url") { view: JjDouyinView, url: URL ->
        view.webView.loadUrl(url.toString())
      }
      Events("onLoad")
    }
  }

  /**
   * Prefers the React context's application context and falls back to the current activity's; an
   * application context is why the launch later needs FLAG_ACTIVITY_NEW_TASK.
   */
  private fun requireContext(): Context {
    val rn = appContext.reactContext?.applicationContext
    return rn ?: appContext.currentActivity?.applicationContext ?: throw IllegalStateException("Application context is not available")
  }

  private fun prepareShareUri(context: Context, mediaPath: String, isVideo: Boolean, headers: Map<String, String>?): Uri {
    val isHttp = mediaPath.startsWith("http://") || mediaPath.startsWith("https://")
    val isDataUri = mediaPath.startsWith("data:")
    // Created on demand; every share writes a new file here.
    val dir = File(context.getExternalFilesDir(null), "shareData").apply { if (!exists()) mkdirs() }

    // æ ¹æ®MIMEæˆ–çŽ°æœ‰è·¯å¾„æŽ¨æ–­æ‰©å±•å
    val suggestedExt = when {
      isDataUri -> {
        // For "data:image/png;base64,AAAA" this takes "image/png;base64", the MIME becomes
        // "image/png" and the extension "png".
        val header = mediaPath.substring(5, mediaPath.indexOf(','))
        val mime = header.substringBefore(';')
        extFromMime(mime, isVideo)
      }
      isVideo -> guessVideoExtension(context, mediaPath)
      else -> guessImageExtension(mediaPath)
    }

    // The millisecond timestamp keeps names distinct between calls, e.g.
    // "share_1700000000000.png".
    val fileName = "share_${System.currentTimeMillis()}.$suggestedExt"
    val outFile = File(dir, fileName)

    when {
      isDataUri -> {
        val idx = mediaPath.indexOf(',')
        val base64 = mediaPath.substring(idx + 1)
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        outFile.outputStream().use { it.write(bytes) }
      }
      !isHttp -> {
        val sourceFile = when {
          // A content URI yields no File, so control falls to the content-resolver branch below.
          mediaPath.startsWith("content://") -> null
          mediaPath.startsWith("file://") -> Uri.parse(mediaPath).path?.let(::File)
          else -> File(mediaPath)
        }
        if (sourceFile != null && sourceFile.exists()) {
          sourceFile.inputStream().use { input -> outFile.outputStream().use { output -> input.copyTo(output) } }
        } else if (mediaPath.startsWith("content://")) {
          val uri = Uri.parse(mediaPath)
          context.contentResolver.openInputStream(uri)?.use { input ->
            outFile.outputStream().use { output -> input.copyTo(output) }
          } ?: throw IllegalArgumentException("Invalid content uri: $mediaPath")
        } else {
          throw IllegalArgumentException("Invalid path: $mediaPath")
        }
      }
      else -> {
        // Tries a GET with the caller's headers; on any exception it opens a second connection
        // with the same headers, and an exception from that retry propagates.
        try {
          val conn = (URL(mediaPath).openConnection() as? HttpURLConnection)
          try {
            conn?.requestMethod = "GET"
            headers?.forEach { (k,v) -> conn?.setRequestProperty(k, v) }
            conn?.connect()
            conn?.inputStream?.use { input -> outFile.outputStream().use { output -> input.copyTo(output) } }
          } finally {
            conn?.disconnect()
          }
        } catch (e: Exception) {
          (URL(mediaPath).openConnection() as? HttpURLConnection)?.let { c ->
            try {
              headers?.forEach { (k,v) -> c.setRequestProperty(k, v) }
              c.inputStream?.use { input -> outFile.outputStream().use { output -> input.copyTo(output) } }
            } finally {
              c.disconnect()
            }
          }
        }
      }
    }

    // The authority must match a FileProvider declared for this package, and shareData must be
    // inside its configured paths, or getUriForFile throws IllegalArgumentException.
    val authority = context.packageName + ".fileprovider"
    return FileProvider.getUriForFile(context, authority, outFile)
  }

  private fun grantAwemeUriPermission(context: Context, uri: Uri) {
    val pkg = "com.ss.android.ugc.aweme"
    // Grants read access on this URI to the target package directly, in addition to the flag on
    // the intent.
    context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  private fun shareViaIntent(context: Context, uri: Uri, isVideo: Boolean, text: String?) {
    // FileProvider reports a type from the copied file's extension, so the chosen suffix decides
    // the MIME; the wildcards apply only if no type comes back.
    val mime = context.contentResolver.getType(uri) ?: if (isVideo) "video/*" else "image/*"
    val intent = Intent(Intent.ACTION_SEND).apply {
      type = mime
      putExtra(Intent.EXTRA_STREAM, uri)
      if (!text.isNullOrBlank()) putExtra(Intent.EXTRA_TEXT, text)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      setPackage("com.ss.android.ugc.aweme")
    }
    // startActivity throws ActivityNotFoundException when the target package can't handle the
    // intent.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  private fun guessImageExtension(path: String): String {
    return when {
      // Matching ignores case and looks only at the end of the string, so "a.png?x=1" falls
      // through to "jpg".
      path.endsWith(".jpg", true) || path.endsWith(".jpeg", true) -> "jpg"
      path.endsWith(".png", true) -> "png"
      path.endsWith(".webp", true) -> "webp"
      path.endsWith(".gif", true) -> "gif"
      else -> "jpg"
    }
  }

  private fun guessVideoExtension(context: Context, path: String): String {
    val lower = path.lowercase(Locale.ROOT)
    if (lower.endsWith(".mp4")) return "mp4"
    if (lower.endsWith(".mov")) return "mov"
    if (lower.endsWith(".webm")) return "webm"
    if (lower.endsWith(".mkv")) return "mkv"

    // content uris may not expose extension; try MIME
    if (path.startsWith("content://")) {
      val uri = Uri.parse(path)
      val mime = context.contentResolver.getType(uri)
      return when (mime) {
        "video/mp4" -> "mp4"
        "video/quicktime" -> "mov"
        "video/webm" -> "webm"
        "video/x-matroska" -> "mkv"
        else -> "mp4"
      }
    }
    if (path.startsWith("http://") || path.startsWith("https://")) {
      // A HEAD request reads Content-Type before the real download; a value with parameters such
      // as "video/mp4; codecs=avc1" matches no case and yields "mp4", and network errors fall
      // through to the same default.
      try {
        val c = (URL(path).openConnection() as? HttpURLConnection)
        val mime = try {
          c?.requestMethod = "HEAD"
          c?.connect()
          c?.contentType
        } finally {
          c?.disconnect()
        }
        return when (mime) {
          "video/mp4" -> "mp4"
          "video/quicktime" -> "mov"
          "video/webm" -> "webm"
          "video/x-matroska" -> "mkv"
          else -> "mp4"
        }
      } catch (_: Exception) {}
    }
    return "mp4"
  }

  private fun composeCaption(config: Map<String, Any>?): String? {
    if (config == null) return null
    val title = config["title"] as? String
    val hashtags = when (val raw = config["hashtags"]) {
      is List<*> -> raw.mapNotNull { it?.toString()?.trim() }.filter { it.isNotBlank() }
      is String -> raw.split(",", " ", "\n").map { it.trim() }.filter { it.isNotBlank() }
      else -> emptyList()
    }
    // Title "Trip" and hashtags "#a, b" split into "#a" and "b", become "#a #b", and the caption
    // is "Trip #a #b".
    val tagText = if (hashtags.isNotEmpty()) hashtags.joinToString(" ") { "#"+it.replace("#", "") } else null
    return when {
      !title.isNullOrBlank() && tagText != null -> "$title $tagText"
      !title.isNullOrBlank() -> title
      else -> tagText
    }
  }

  private fun parseHeaders(config: Map<String, Any>?): Map<String, String>? {
    val raw = config?.get("headers")
    if (raw is Map<*, *>) {
      return raw.entries.mapNotNull { (k, v) ->
        val key = k?.toString()?.trim()
        val value = v?.toString()?.trim()
        // Keys are trimmed and blank keys or null values dropped; if two keys trim to the same
        // text, toMap keeps the later one, and a non-map value returns null.
        if (!key.isNullOrBlank() && value != null) key to value else null
      }.toMap()
    }
    return null
  }

  /**
   * Lowercasing lets "IMAGE/PNG" map to "png"; unknown or null MIME types default by media kind.
   */
  private fun extFromMime(mime: String?, isVideo: Boolean): String = when (mime?.lowercase()) {
    "image/jpeg" -> "jpg"
    "image/png" -> "png"
    "image/webp" -> "webp"
    "image/gif" -> "gif"
    "video/mp4" -> "mp4"
    "video/quicktime" -> "mov"
    "video/webm" -> "webm"
    "video/x-matroska" -> "mkv"
    else -> if (isVideo) "mp4" else "jpg"
  }
}
