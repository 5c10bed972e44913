/*
 * Checks how MotionPhotoSaveCapability.resolve picks a save mode from the device maker and brand,
 * and from whether a photos viewer package is installed or answers a view intent. on() sets both
 * build fields through ShadowBuild and prints the mode, the capability and the viewer package.
 */
package expo.modules.jjpictureselector

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MotionPhotoSaveCapabilityTest {
  private val context = RuntimeEnvironment.getApplication()
  private val photos = "com.google.android.apps.photos"

  private fun on(manufacturer: String, brand: String = manufacturer): String {
    ShadowBuild.setManufacturer(manufacturer)
    ShadowBuild.setBrand(brand)
    return MotionPhotoSaveCapability.resolve(context).let { "${it.mode} ${it.capability} ${it.viewerPackage}" }
  }

  @Test
  fun vendorAndGooglePhotosDecideTheMode() {
    assertEquals("MOTION_PHOTO system_gallery_motion_photo null", on("Google"))
    assertEquals("MOTION_PHOTO system_gallery_motion_photo null", on("SAMSUNG"))
    assertEquals("VIDEO_FALLBACK video_fallback null", on("Xiaomi", "Redmi"))
    // A maker on neither list falls back to video and is reported unsupported.
    assertEquals("VIDEO_FALLBACK unsupported_motion_photo null", on("Fairphone"))

    // The install holds for the rest of this test, so every later on() call sees it.
    shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = photos })
    // Installed is not enough on a fallback vendor; elsewhere it is.
    assertEquals("VIDEO_FALLBACK google_photos_only_motion_photo null", on("HONOR"))
    assertEquals("MOTION_PHOTO google_photos_motion_photo $photos", on("Fairphone"))

    val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/images/media/1"), "image/jpeg")
    // With a viewer activity registered for JPEG view intents, one more maker gets the viewer
    // mode.
    shadowOf(context.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = photos; name = "Viewer" } })
    assertEquals("MOTION_PHOTO google_photos_motion_photo $photos", on("OnePlus"))
    // A Samsung brand on a vivo build still counts as vivo: fallback keys come first.
    assertEquals("MOTION_PHOTO google_photos_motion_photo $photos", on("vivo", "samsung"))
  }
}
