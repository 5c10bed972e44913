package expo.modules.jjnative

import android.media.MediaFormat
import android.net.Uri

internal fun jjMediaPathFromUri(uriString: String): String {
  val uri = Uri.parse(uriString)
  return when (uri.scheme) {
    "file" -> uri.path ?: uriString.removePrefix("file://")
    null -> uriString
    else -> uri.path ?: uriString
  }
}

internal fun jjVideoCodecFromMime(mime: String?): String {
  return when (mime) {
    MediaFormat.MIMETYPE_VIDEO_AVC -> "h264"
    MediaFormat.MIMETYPE_VIDEO_HEVC -> "h265"
    MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION -> "dolby-vision"
    else -> "unknown"
  }
}

/**
 * Checking containsKey first matters because getInteger throws when the key is absent.
 */
internal fun jjFormatIntOrNull(format: MediaFormat, key: String): Int? {
  return if (format.containsKey(key)) format.getInteger(key) else null
}

internal fun jjFormatLongOrNull(format: MediaFormat, key: String): Long? {
  return if (format.containsKey(key)) format.getLong(key) else null
}
