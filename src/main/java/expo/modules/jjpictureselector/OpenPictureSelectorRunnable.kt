/*
 * Opens the PictureSelector gallery by chaining its builder in run(), with the app's layouts
 * (layoutFor), a built-in decoder (PlainImageEngine), limit tips (showSelectLimitTips) and
 * permission handling (PermissionsIntercept, PermissionDescription). The permission checks, grant
 * completion and their dialogs are decided by the JjPictureSelectorModule passed in, so the
 * runnable only routes the library's callbacks to it. The picked LocalMedia items become plain
 * maps through toResultMap before reaching the promise.
 */
package expo.modules.jjpictureselector

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.InjectResourceSource
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectLimitType
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener
import com.luck.picture.lib.interfaces.OnPermissionsInterceptListener
import com.luck.picture.lib.interfaces.OnRequestPermissionListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.permissions.PermissionChecker
import com.luck.picture.lib.permissions.PermissionResultCallback
import com.luck.picture.lib.style.PictureSelectorStyle
import expo.modules.jjpictureselector.dialog.JjPictureSelectorDialog
import expo.modules.kotlin.Promise
import java.io.File
import java.io.InputStream

/**
 * Opens the library's gallery with the app's layouts, dialogs and permission flow, and settles the
 * promise once: with the picked media, or with an empty list when the picker closes without them.
 */
internal class OpenPictureSelectorRunnable(
  private val activity: Activity,
  private val chooseMode: Int,
  private val mediaType: String,
  private val pictureSelectorStyle: PictureSelectorStyle,
  private val maxSelectNum: Int,
  private val promise: Promise,
  private val module: JjPictureSelectorModule
) : Runnable {
  /**
   * forResult ends the chain and launches the gallery with every option set above it, so any new
   * option has to be added before it.
   */
  override fun run() {
    Log.d("JjPictureSelector", "Opening gallery - mediaType: $mediaType, chooseMode: $chooseMode")
    PictureSelector.create(activity)
      .openGallery(chooseMode)
      .setSelectorUIStyle(pictureSelectorStyle)
      .setImageEngine(PlainImageEngine)
      .setMaxSelectNum(maxSelectNum)
      .setInjectLayoutResourceListener { _, resourceSource -> layoutFor(resourceSource) }
      .setAttachViewLifecycle(PictureSelectorExitGuardLifecycle(module::bindPartialMediaAccessAction))
      .setPermissionsInterceptListener(PermissionsIntercept())
      .setPermissionDescriptionListener(PermissionDescription())
      .setPermissionDeniedListener { fragment, permissionArray, _, _ ->
        module.showPermissionDeniedDialog(fragment, permissionArray)
      }
      .setSelectLimitTipsListener { context, _, config, limitType -> showSelectLimitTips(context, config, limitType) }
      .forResult(object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: ArrayList<LocalMedia>?) {
          // A null result is treated like an empty pick, so JS always gets a list.
          promise.resolve(result.orEmpty().map { it.toResultMap() })
        }

        override fun onCancel() {
          // Closing the picker resolves instead of rejecting, so JS cannot tell a cancel from a
          // pick of nothing.
          promise.resolve(emptyList<Map<String, Any?>>())
        }
      })
  }

  /**
   * Only these four sources get the app's layouts; every other source gets
   * DEFAULT_LAYOUT_RESOURCE, which leaves the library's own layout in place.
   */
  private fun layoutFor(resourceSource: Int): Int = when (resourceSource) {
    InjectResourceSource.MAIN_SELECTOR_LAYOUT_RESOURCE -> R.layout.ps_custom_fragment_selector
    InjectResourceSource.PREVIEW_LAYOUT_RESOURCE -> R.layout.ps_custom_fragment_preview
    InjectResourceSource.MAIN_ITEM_IMAGE_LAYOUT_RESOURCE -> R.layout.ps_custom_item_grid_image
    InjectResourceSource.MAIN_ITEM_VIDEO_LAYOUT_RESOURCE -> R.layout.ps_custom_item_grid_video
    else -> InjectResourceSource.DEFAULT_LAYOUT_RESOURCE
  }

  /** Returns false for the limits the app has no words for, so the library shows its own tip. */
  private fun showSelectLimitTips(context: Context, config: SelectorConfig, limitType: Int): Boolean {
    // For example, with SELECT_MAX_SELECT_LIMIT and a maxSelectNum of 9, the max_num string is
    // formatted with 9; the library gets back whatever JjPictureSelectorDialog.show returns.
    val message = when (limitType) {
      SelectLimitType.SELECT_MAX_SELECT_LIMIT ->
        context.getString(R.string.jj_picture_selector_limit_dialog_message_max_num, config.maxSelectNum)
      SelectLimitType.SELECT_MAX_VIDEO_SELECT_LIMIT ->
        context.getString(R.string.jj_picture_selector_limit_dialog_message_max_video_num, config.maxVideoSelectNum)
      else -> return false
    }
    return JjPictureSelectorDialog.show(
      context,
      context.getString(R.string.jj_picture_selector_limit_dialog_title),
      message,
      context.getString(R.string.jj_picture_selector_limit_dialog_confirm),
      context.getString(R.string.jj_picture_selector_limit_dialog_cancel)
    )
  }

  private inner class PermissionsIntercept : OnPermissionsInterceptListener {
    override fun requestPermission(fragment: Fragment, permissionArray: Array<String>, call: OnRequestPermissionListener) {
      // From here on, the module's resolved array is what is checked, asked and completed, not the
      // library's permissionArray.
      val requestArray = module.resolvePermissionRequestArray(fragment, permissionArray)
      // Access already held (partial counts) completes at once, with nothing asked.
      if (module.hasRequiredPermissions(fragment, requestArray)) return module.completePermissionRequest(fragment, requestArray, call)
      // Granted or not, the module decides from the grant state itself, so partial access counts.
      PermissionChecker.getInstance().requestPermissions(fragment, requestArray, object : PermissionResultCallback {
        // Both outcomes complete the request the same way, so the library's listener is always
        // answered once the system dialog closes.
        override fun onGranted() = module.completePermissionRequest(fragment, requestArray, call)

        override fun onDenied() = module.completePermissionRequest(fragment, requestArray, call)
      })
    }

    /**
     * The library's array is checked as given, without the resolution that requestPermission
     * applies.
     */
    override fun hasPermissions(fragment: Fragment, permissionArray: Array<String>): Boolean =
      module.hasRequiredPermissions(fragment, permissionArray)
  }

  private inner class PermissionDescription : OnPermissionDescriptionListener {
    override fun onPermissionDescription(fragment: Fragment, permissionArray: Array<String>) {
      // The tip is shown only when the module allows it, but onDismiss is always forwarded, so the
      // module must handle a dismiss for a tip it never showed.
      if (module.shouldShowPermissionDescriptionTip(fragment, permissionArray)) {
        module.showPermissionDescriptionTip(fragment, permissionArray)
      }
    }

    override fun onDismiss(fragment: Fragment) = module.dismissPermissionDescriptionTip(fragment)
  }

  private fun LocalMedia.toResultMap(): Map<String, Any?> = mapOf(
    // From Android 10 path is the content uri; realPath is the file.
    "uri" to path,
    "path" to realPath,
    "mimeType" to mimeType,
    "width" to width,
    "height" to height,
    "duration" to duration,
    "size" to size,
    "fileName" to fileName
  )

  /** Decodes each image, scaled down to about the view's size; what does not decode shows nothing. */
  private object PlainImageEngine : ImageEngine {
    // DEFAULT_SIZE is the target for loadImage calls that give no bounds.
    private const val DEFAULT_SIZE = 720

    override fun loadImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView, DEFAULT_SIZE)

    override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) =
      load(context, url, imageView, maxOf(maxWidth, maxHeight, 1))

    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) = load(context, url, imageView, 180)

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView, 240)

    // Loading is synchronous and keeps no queue, so there is nothing to pause or resume.
    override fun pauseRequests(context: Context) {}

    override fun resumeRequests(context: Context) {}

    private fun load(context: Context, url: String, imageView: ImageView, size: Int) {
      val bitmap = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass only fills in bounds with the image's dimensions. Because it consumes
        // the stream, the image is opened again for the real decode.
        open(context, url)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // For example, a 4000x3000 image with size 720 doubles sample from 1 to 2 (2000 ≥ 720) and
        // then to 4 (1000 ≥ 720), and stops at 8 (500 < 720), so it decodes at 1000x750. The
        // longest side never drops below size. If the bounds pass failed and left the width at -1,
        // sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
        open(context, url)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
      }.getOrNull()
      // A thrown error and an undecodable image both give null here, which clears the view rather
      // than keeping an old picture.
      imageView.setImageBitmap(bitmap)
    }

    private fun open(context: Context, url: String): InputStream? =
      if (PictureMimeType.isContent(url)) context.contentResolver.openInputStream(Uri.parse(url)) else File(url).inputStream()
  }
}
