/*
 * Decides whether motion photos are saved as Google Motion Photos or as a plain video, based on
 * the device vendor and the installed image viewers. resolve combines three checks: a vendor key
 * from Build.MANUFACTURER and Build.BRAND, the package that answers a JPEG view intent, and
 * whether Google Photos is installed. Fallback vendors are checked first, then vendors whose
 * system gallery is trusted, then Google Photos alone; each outcome returns a mode, a capability
 * tag, a readable reason and a viewer package.
 */
package expo.modules.jjpictureselector

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.util.Locale

data class MotionPhotoSaveCapability(
  val mode: MotionPhotoSaveMode,
  val capability: String,
  val reason: String,
  val viewerPackage: String?
) {
  companion object {
    private const val GOOGLE_PHOTOS_PACKAGE = "com.google.android.apps.photos"
    /**
     * Vendors that get the video fallback; only a default Google Photos viewer switches them back
     * to MOTION_PHOTO.
     */
    private val vendorVideoFallbackKeys = setOf(
      "xiaomi",
      "redmi",
      "poco",
      "oppo",
      "oneplus",
      "realme",
      "vivo",
      "iqoo",
      "huawei",
      "honor"
    )
    private val systemMotionPhotoKeys = setOf(
      "google",
      "samsung"
    )

    fun resolve(context: Context): MotionPhotoSaveCapability {
      val vendorKey = resolveVendorKey()
      val defaultViewerPackage = resolveDefaultImageViewerPackage(context)
      val googlePhotosDefault = defaultViewerPackage == GOOGLE_PHOTOS_PACKAGE
      // When Google Photos is already the default viewer, the package lookup is skipped and it
      // counts as installed.
      val googlePhotosInstalled = googlePhotosDefault || isPackageInstalled(context, GOOGLE_PHOTOS_PACKAGE)

      if (vendorKey in vendorVideoFallbackKeys) {
        return if (googlePhotosDefault) {
          MotionPhotoSaveCapability(
            mode = MotionPhotoSaveMode.MOTION_PHOTO,
            capability = "google_photos_motion_photo",
            reason = "Google Photos is the default image viewer on $vendorKey",
            viewerPackage = GOOGLE_PHOTOS_PACKAGE
          )
        } else {
          // Example: a Xiaomi device with Google Photos installed but another default viewer lands
          // here with tag google_photos_only_motion_photo; without Google Photos the tag is
          // video_fallback.
          MotionPhotoSaveCapability(
            mode = MotionPhotoSaveMode.VIDEO_FALLBACK,
            capability = if (googlePhotosInstalled) {
              "google_photos_only_motion_photo"
            } else {
              "video_fallback"
            },
            reason = "$vendorKey gallery does not reliably play third-party Google Motion Photo",
            viewerPackage = defaultViewerPackage
          )
        }
      }

      if (vendorKey in systemMotionPhotoKeys) {
        return MotionPhotoSaveCapability(
          mode = MotionPhotoSaveMode.MOTION_PHOTO,
          capability = "system_gallery_motion_photo",
          reason = "$vendorKey gallery is treated as Motion Photo capable",
          viewerPackage = defaultViewerPackage
        )
      }

      // Any other vendor, including unknown, depends only on whether Google Photos is installed.
      return if (googlePhotosInstalled) {
        MotionPhotoSaveCapability(
          mode = MotionPhotoSaveMode.MOTION_PHOTO,
          capability = "google_photos_motion_photo",
          reason = "Google Photos is installed and can play Google Motion Photo",
          viewerPackage = GOOGLE_PHOTOS_PACKAGE
        )
      } else {
        MotionPhotoSaveCapability(
          mode = MotionPhotoSaveMode.VIDEO_FALLBACK,
          capability = "unsupported_motion_photo",
          reason = "No reliable Motion Photo viewer detected",
          viewerPackage = defaultViewerPackage
        )
      }
    }

    private fun resolveVendorKey(): String {
      val candidates = listOf(Build.MANUFACTURER.orEmpty(), Build.BRAND.orEmpty())
        .map { it.lowercase(Locale.ROOT) }
      // setOf keeps insertion order, so fallback keys are tried before google and samsung,
      // matching by substring on either value: manufacturer Xiaomi with brand Redmi gives xiaomi.
      // With no match, the lowercased manufacturer (or the brand, if the manufacturer is blank) is
      // returned for use in reasons, and it belongs to neither vendor set.
      return (vendorVideoFallbackKeys + systemMotionPhotoKeys).firstOrNull { key ->
        candidates.any { value -> value.contains(key) }
      } ?: candidates.firstOrNull { it.isNotBlank() } ?: "unknown"
    }

    private fun resolveDefaultImageViewerPackage(context: Context): String? {
      val intent = Intent(Intent.ACTION_VIEW).apply {
        // The URI only shapes the intent for resolution and nothing is opened; the result is null
        // when no activity resolves.
        setDataAndType(Uri.parse("content://media/external/images/media/1"), "image/jpeg")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      return context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
      return try {
        // API 33 and later need the PackageInfoFlags overload. Any exception, such as the package
        // not being found, counts as not installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
          @Suppress("DEPRECATION")
          context.packageManager.getPackageInfo(packageName, 0)
        }
        true
      } catch (_: Exception) {
        false
      }
    }
  }
}
