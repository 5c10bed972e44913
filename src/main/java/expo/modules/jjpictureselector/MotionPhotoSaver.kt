package expo.modules.jjpictureselector

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * What saveLivePhotoToLibrary hands back to JS. strategy is the save mode in lowercase, savedMediaType
 * is "image" or "video", uri is the new gallery item.
 */
data class MotionPhotoSaveResult(
  val strategy: String,
  val savedMediaType: String,
  val capability: String,
  val message: String,
  val reason: String,
  val viewerPackage: String?,
  val uri: String
)

/**
 * Saves a Motion Photo to the gallery the way MotionPhotoSaveCapability decides: MOTION_PHOTO inserts the
 * source itself as an image, VIDEO_FALLBACK writes its video part to outputPath and inserts that as a video.
 * A photo whose video is a separate file is no Motion Photo file: its video is saved as VIDEO_FALLBACK saves it.
 * sourcePath and outputPath are a file path or a file:// (or content://) uri, as the pair the extractor gives.
 */
internal object MotionPhotoSaver {
  fun save(context: Context, sourcePath: String, outputPath: String): MotionPhotoSaveResult {
    val capability = MotionPhotoSaveCapability.resolve(context)
    try {
      val sourceUri = uriFor(sourcePath)
      // A content:// uri ends in an id (media/N): the name and type the extractor checks come from the resolver.
      val content = sourceUri.scheme == "content"
      val sourceName = (if (content) context.contentResolver.query(sourceUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } else sourceUri.lastPathSegment).orEmpty()
      // Opened first so a source that cannot be read fails with the resolver's own reason.
      context.contentResolver.openInputStream(sourceUri)?.close() ?: throw FileNotFoundException(sourcePath)
      val pair = MotionPhotoExtractor.extract(context, sourceUri.toString(), if (content) context.contentResolver.getType(sourceUri) else null, sourceName, sourcePath)
        ?: throw IOException("$sourcePath is not a Motion Photo")
      val saving = if (pair.videoInSeparateFile) capability.copy(mode = MotionPhotoSaveMode.VIDEO_FALLBACK, reason = "the photo's video is a separate file") else capability
      return when (saving.mode) {
        MotionPhotoSaveMode.MOTION_PHOTO -> result(
          capability,
          "image",
          "Saved as Motion Photo",
          insert(context, sourceUri, sourceName, "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES)
        )
        MotionPhotoSaveMode.VIDEO_FALLBACK -> {
          val output = File(uriFor(outputPath).path!!)
          output.parentFile?.mkdirs()
          File(Uri.parse(pair.pairedVideoUri).path!!).copyTo(output, overwrite = true)
          result(
            saving,
            "video",
            if (pair.videoInSeparateFile) "Saved the photo's video, a separate file" else "Saved the Motion Photo's video",
            insert(context, Uri.fromFile(output), output.name, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES)
          )
        }
      }
    } catch (e: Exception) {
      throw IOException("Failed to save Motion Photo", e)
    }
  }

  private fun uriFor(path: String): Uri {
    val uri = Uri.parse(path)
    return if (uri.scheme == null) Uri.fromFile(File(path).absoluteFile) else uri
  }

  private fun insert(context: Context, from: Uri, name: String, defaultMime: String, collection: Uri, directory: String): String {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, name)
      put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: defaultMime)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
      }
    }
    val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore insert failed for $name")
    resolver.openInputStream(from)!!.use { input ->
      resolver.openOutputStream(uri)!!.use { output -> input.copyTo(output) }
    }
    return uri.toString()
  }

  private fun result(capability: MotionPhotoSaveCapability, savedMediaType: String, message: String, uri: String) =
    MotionPhotoSaveResult(
      strategy = capability.mode.name.lowercase(),
      savedMediaType = savedMediaType,
      capability = capability.capability,
      message = message,
      reason = capability.reason,
      viewerPackage = capability.viewerPackage,
      uri = uri
    )
}
