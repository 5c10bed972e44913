package expo.modules.jjpictureselector

import android.app.Activity

/**
 * Placeholder so the package compiles: the Motion Photo saving is written in its own issue, which
 * replaces this file. Until then every save fails with SAVE_MOTION_PHOTO_ERROR.
 */
internal object MotionPhotoSaver {
  class Result(
    val strategy: String,
    val savedMediaType: String,
    val capability: String,
    val message: String,
    val reason: String,
    val viewerPackage: String?,
    val uri: String?
  )

  fun save(activity: Activity, sourcePath: String, outputPath: String): Result =
    throw UnsupportedOperationException("Saving Motion Photos is not available yet")
}
