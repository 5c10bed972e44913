/*
 * Exposes two async functions to JavaScript: one opens the media picker, the other saves a Live
 * Photo through MotionPhotoSaver. The picker call reads its options, builds the style, and hands
 * this module to OpenPictureSelectorRunnable on the UI thread. The internal helpers run the
 * picker's permission flow. They show a description tip once per album or camera category,
 * remembered in SharedPreferences, and close it when the activity stops. On Android 14 they show
 * an action for partial media access, and when permission is denied they offer app settings. After
 * more access is granted they reload the albums through the shared SelectorProviders config.
 */
package expo.modules.jjpictureselector

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.luck.picture.lib.PictureSelectorFragment
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMediaFolder
import com.luck.picture.lib.interfaces.OnRequestPermissionListener
import com.luck.picture.lib.loader.LocalMediaLoader
import com.luck.picture.lib.loader.LocalMediaPageLoader
import com.luck.picture.lib.permissions.PermissionChecker
import com.luck.picture.lib.permissions.PermissionConfig
import com.luck.picture.lib.permissions.PermissionResultCallback
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.PictureWindowAnimationStyle
import com.luck.picture.lib.style.SelectMainStyle
import expo.modules.jjpictureselector.dialog.JjPictureSelectorDialog
import expo.modules.jjpictureselector.dialog.JjPictureSelectorPermissionDescriptionDialog
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.WeakHashMap

class JjPictureSelectorModule : Module() {
  /**
   * Read from appContext on every access, so each call sees whichever activity is current then, or
   * null when there is none.
   */
  private val currentActivity: Activity?
    get() = appContext.currentActivity

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("JjPictureSelector")

    // The options map is optional. Missing or wrongly typed keys fall back to defaults instead of
    // failing, and only a missing activity rejects the promise.
    AsyncFunction("openPictureSelector") { options: Map<String, Any?>?, promise: Promise ->
      Log.d("JjPictureSelector", "openPictureSelector called with options: $options")
      
      // 仅支持: photo, video, all
      val mediaType = (options?.get("mediaType") as? String) ?: "all"
      // Any Number is truncated to Int, and values below 1 are raised to 1, so 3.7 gives 3 and 0
      // gives 1. A missing value or a non-number such as the string "5" gives 16.
      val maxSelectNum = ((options?.get("maxSelection") as? Number)?.toInt())?.coerceAtLeast(1) ?: 16
      Log.e("JjPictureSelector", "Parsed params - mediaType: $mediaType, maxSelectNum: $maxSelectNum,")
      val activity = currentActivity
      if (activity == null) {
        promise.reject("NO_ACTIVITY", "Current activity is null", null)
        return@AsyncFunction
      }

      // Any mediaType other than "photo" or "video", including a misspelt one, selects all media.
      val chooseMode = resolveChooseMode(mediaType)
      
      val windowAnimationStyle = PictureWindowAnimationStyle().apply {
        setActivityEnterAnimation(com.luck.picture.lib.R.anim.ps_anim_up_in)
        setActivityExitAnimation(com.luck.picture.lib.R.anim.ps_anim_down_out)
      }
      
      val selectMainStyle = SelectMainStyle().apply {
        // 统一使用数字序号样式
        setSelectNumberStyle(true)
        setPreviewSelectNumberStyle(true)
        
        // 启用预览页底部图片列表（类似微信）
        setPreviewDisplaySelectGallery(true)
        
        // 自定义选中缩略图尺寸（使用小尺寸如 52dp 或 54dp）
        val thumbnailSizePx = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 
          54f, 
          activity.resources.displayMetrics
        ).toInt()
        // The 54dp size is converted with the screen density, so at density 3.0 each thumbnail is
        // 162 px.
        setAdapterPreviewGalleryItemSize(thumbnailSizePx)

        setAdapterPreviewGalleryFrameResource(R.drawable.ps_preview_gallery_frame)
        
        // 底部区域背景颜色（选中缩略图列表区域背景）
        setAdapterPreviewGalleryBackgroundResource(R.color.color_black_cc)
      }
      
      val pictureSelectorStyle = PictureSelectorStyle().apply {
        setWindowAnimationStyle(windowAnimationStyle)
        setSelectMainStyle(selectMainStyle)
      }

      // This block returns without settling the promise. The promise and this module are passed to
      // the runnable, which runs on the UI thread.
      activity.runOnUiThread(
        OpenPictureSelectorRunnable(activity, chooseMode, mediaType, pictureSelectorStyle, maxSelectNum, promise, this@JjPictureSelectorModule)
      )
    }

    AsyncFunction("saveLivePhotoToLibrary") { sourcePath: String, outputPath: String, promise: Promise ->
      val activity = currentActivity
      if (activity == null) {
        promise.reject("NO_ACTIVITY", "Current activity is null", null)
        return@AsyncFunction
      }

      try {
        // The save runs inside the async function body. Every field of the result is copied into a
        // plain map so it can cross to JavaScript.
        val saveResult = MotionPhotoSaver.save(activity, sourcePath, outputPath)
        promise.resolve(mapOf(
          "strategy" to saveResult.strategy,
          "savedMediaType" to saveResult.savedMediaType,
          "capability" to saveResult.capability,
          "message" to saveResult.message,
          "reason" to saveResult.reason,
          "viewerPackage" to saveResult.viewerPackage,
          "uri" to saveResult.uri
        ))
      } catch (e: Exception) {
        // When the exception has a cause, both messages are joined, for example "Write failed: No
        // space left". Without a cause the reason is e.message alone, which may be null.
        val reason = e.cause?.message?.let { causeMessage -> "${e.message}: $causeMessage" } ?: e.message
        Log.e("JjPictureSelector", "Error saving Motion Photo: $reason", e)
        promise.reject("SAVE_MOTION_PHOTO_ERROR", reason, e)
      }
    }
  }

  /**
   * 根据传入的媒体类型解析 ChooseMode
   */
  private fun resolveChooseMode(mediaType: String): Int {
    return when (mediaType) {
      "photo" -> SelectMimeType.ofImage()
      "video" -> SelectMimeType.ofVideo()
      else -> SelectMimeType.ofAll()
    }
  }

  /**
   * Picks the album or camera wording with the same rule as the preference key. The flag is stored
   * and the stop observer bound only when the dialog reports it was shown, so a failed show leaves
   * the tip eligible next time.
   */
  internal fun showPermissionDescriptionTip(fragment: Fragment, permissionArray: Array<String>) {
    val context = fragment.context ?: return
    val message = if (shouldCloseSelectorOnPermissionDenied(permissionArray)) {
      R.string.jj_picture_selector_permission_tip_album_message
    } else {
      R.string.jj_picture_selector_permission_tip_camera_message
    }
    val didShow = JjPictureSelectorPermissionDescriptionDialog.show(
      fragment,
      context.getString(R.string.jj_picture_selector_permission_common_title),
      context.getString(message)
    )
    if (didShow) {
      markPermissionDescriptionTipShown(context, permissionArray)
      bindPermissionDescriptionLifecycle(fragment)
    }
  }

  /**
   * Removes the observer before dismissing the dialog, so the dismissal does not leave a stale
   * observer attached to the activity.
   */
  internal fun dismissPermissionDescriptionTip(fragment: Fragment) {
    removePermissionDescriptionLifecycle(fragment)
    JjPictureSelectorPermissionDescriptionDialog.dismiss(fragment)
  }

  /**
   * Non-media requests, or a fragment with no activity, get a copy of the input. Any media request
   * is replaced by the full read set for all media, whichever media types it named.
   */
  internal fun resolvePermissionRequestArray(
    fragment: Fragment,
    permissionArray: Array<String>
  ): Array<String> {
    val context = fragment.activity ?: return permissionArray.toList().toTypedArray()
    if (!isMediaPermissionRequest(permissionArray)) {
      return permissionArray.toList().toTypedArray()
    }
    return readMediaPermissionArray(context)
  }

  /**
   * For media requests, full access or Android 14 partial access both count as granted. Other
   * requests, such as camera, go to PermissionChecker on a copy of the array.
   */
  internal fun hasRequiredPermissions(
    fragment: Fragment,
    permissionArray: Array<String>
  ): Boolean {
    val context = fragment.context ?: return false
    if (isMediaPermissionRequest(permissionArray)) {
      return hasFullMediaAccessGranted(context, permissionArray) ||
        isPartialMediaAccessGranted(context, permissionArray)
    }
    return PermissionChecker.isCheckSelfPermission(context, permissionArray.copyOf())
  }

  /**
   * The library's read set for all media. The served library leaves partial access out, so from
   * Android 14 READ_MEDIA_VISUAL_USER_SELECTED joins it, as the partial-access rules here expect.
   */
  private fun readMediaPermissionArray(context: Context): Array<String> {
    val permissions = PermissionConfig.getReadPermissionArray(context, SelectMimeType.ofAll())
    // On older versions, or when the library returns a set without READ_MEDIA_IMAGES, the
    // library's array is returned unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
      Manifest.permission.READ_MEDIA_IMAGES !in permissions
    ) {
      return permissions
    }
    return permissions + Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
  }

  /**
   * A mixed array, such as camera plus READ_MEDIA_IMAGES, counts as a media request.
   */
  private fun isMediaPermissionRequest(permissionArray: Array<String>): Boolean {
    return permissionArray.any {
      it == Manifest.permission.READ_MEDIA_IMAGES ||
        it == Manifest.permission.READ_MEDIA_VIDEO ||
        it == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    }
  }

  private fun hasFullMediaAccessGranted(context: Context, permissionArray: Array<String>): Boolean {
    // READ_MEDIA_VISUAL_USER_SELECTED is left out because it grants only partial access. An array
    // holding only that permission therefore never counts as full access.
    val fullAccessPermissions = permissionArray
      .filter { it != Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
      .toTypedArray()
    if (fullAccessPermissions.isEmpty()) {
      return false
    }
    return PermissionChecker.isCheckSelfPermission(context, fullAccessPermissions)
  }

  /**
   * The steps run in order: close the tip, recheck the grant, report to the listener with a copy,
   * then rebind the partial-access action so it matches the new state.
   */
  internal fun completePermissionRequest(
    fragment: Fragment,
    permissionArray: Array<String>,
    call: OnRequestPermissionListener
  ) {
    dismissPermissionDescriptionTip(fragment)
    val granted = hasRequiredPermissions(fragment, permissionArray)
    Log.d(
      "JjPictureSelector",
      "completePermissionRequest granted=$granted, permissionArray=${permissionArray.contentToString()}"
    )
    call.onCall(permissionArray.copyOf(), granted)
    refreshPartialMediaAccessAction(fragment)
  }

  internal fun shouldShowPermissionDescriptionTip(
    fragment: Fragment,
    permissionArray: Array<String>
  ): Boolean {
    // Returns false without an activity or once the tip for this category has been shown, so each
    // category's tip appears at most once per install.
    val context = fragment.activity ?: return false
    if (hasShownPermissionDescriptionTip(context, permissionArray)) {
      return false
    }
    // A refusal sets the library's own denied flag, which keeps the description from being asked
    // for, so a permission that is not granted here may still be requested.
    return permissionArray.any { permission ->
      ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Partial access exists only from Android 14, and it counts only when the request itself named
   * READ_MEDIA_VISUAL_USER_SELECTED.
   */
  private fun isPartialMediaAccessGranted(context: Context, permissionArray: Array<String>): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return false
    }
    if (Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED !in permissionArray) {
      return false
    }
    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    ) == PackageManager.PERMISSION_GRANTED
  }

  internal fun bindPartialMediaAccessAction(fragment: Fragment, rootView: View) {
    // Layouts without ps_iv_right_add are skipped silently.
    val actionView = rootView.findViewById<View>(R.id.ps_iv_right_add) ?: return
    val shouldShowAction = shouldShowPartialMediaAccessAction(fragment)
    // When the action is hidden, its click listener is cleared as well, so a stale listener cannot
    // fire on a later rebind.
    actionView.visibility = if (shouldShowAction) View.VISIBLE else View.GONE
    actionView.setOnClickListener(
      if (shouldShowAction) View.OnClickListener { requestMoreMediaAccess(fragment) } else null
    )
  }

  /**
   * Checked against the full read set rather than the fragment's own request. The action shows
   * only when partial access is granted and full access is not.
   */
  private fun shouldShowPartialMediaAccessAction(fragment: Fragment): Boolean {
    val context = fragment.activity ?: return false
    val requestPermissionArray = readMediaPermissionArray(context)
    return isPartialMediaAccessGranted(context, requestPermissionArray) &&
      !hasFullMediaAccessGranted(context, requestPermissionArray)
  }

  private fun requestMoreMediaAccess(fragment: Fragment) {
    val context = fragment.activity ?: return
    val requestPermissionArray = readMediaPermissionArray(context)
    // Asks again for the whole read set, including partial access. Whatever the outcome, the
    // action is rebound, and albums are reloaded only on a grant.
    PermissionChecker.getInstance().requestPermissions(
      fragment,
      requestPermissionArray.copyOf(),
      object : PermissionResultCallback {
        override fun onGranted() {
          refreshPartialMediaAccessAction(fragment)
          reloadMediaAfterPermissionChange(fragment)
        }

        override fun onDenied() {
          refreshPartialMediaAccessAction(fragment)
        }
      }
    )
  }

  private fun refreshPartialMediaAccessAction(fragment: Fragment) {
    // requireView throws when the fragment is detached or has no view, so those cases are skipped.
    if (!fragment.isAdded || fragment.view == null) {
      return
    }
    bindPartialMediaAccessAction(fragment, fragment.requireView())
  }

  /**
   * Acts only on PictureSelectorFragment. Configs limited to the app's own directory reload that
   * directory directly, with no album lookup.
   */
  private fun reloadMediaAfterPermissionChange(fragment: Fragment) {
    val selectorFragment = fragment as? PictureSelectorFragment ?: return
    val context = selectorFragment.context ?: return
    val selectorConfig = SelectorProviders.getInstance().selectorConfig
    if (selectorConfig.isOnlySandboxDir) {
      selectorFragment.loadOnlyInAppDirectoryAllMediaData()
      return
    }

    // Captured before loading, because the callback overwrites currentLocalMediaFolder.
    val currentBucketId = selectorConfig.currentLocalMediaFolder?.bucketId
    val onAlbumListLoaded: (List<LocalMediaFolder>) -> Unit = { folders ->
      // 回到主线程并在 Fragment 仍可用时恢复当前相册
      selectorFragment.view?.post {
        if (selectorFragment.isAdded && selectorFragment.view != null) {
          val preservedFolder = folders.firstOrNull { folder ->
            folder.bucketId == currentBucketId
          }
          // If the previous album no longer exists, the current folder becomes null and no first
          // page is loaded.
          selectorConfig.currentLocalMediaFolder = preservedFolder
          // With paging and preload-first, the preserved album's first page is also loaded.
          // Otherwise loading the album list alone is enough.
          if (selectorConfig.isPageStrategy && selectorConfig.isPreloadFirst) {
            selectorFragment.loadAllAlbumData()
            if (preservedFolder != null) {
              selectorFragment.loadFirstPageMediaData(preservedFolder.bucketId)
            }
          } else {
            selectorFragment.loadAllAlbumData()
          }
        }
      }
    }

    // The loader is chosen in order: the config's data engine, then its loader factory, then a
    // page or plain local loader depending on the paging strategy.
    val loaderDataEngine = selectorConfig.loaderDataEngine
    if (loaderDataEngine != null) {
      // A null folder list is treated as empty, which clears the current folder.
      loaderDataEngine.loadAllAlbumData(context) { folders -> onAlbumListLoaded(folders ?: emptyList()) }
      return
    }

    val loader = selectorConfig.loaderFactory?.onCreateLoader()
      ?: if (selectorConfig.isPageStrategy) {
        LocalMediaPageLoader(context, selectorConfig)
      } else {
        LocalMediaLoader(context, selectorConfig)
      }
    loader.loadAllAlbum { folders -> onAlbumListLoaded(folders ?: emptyList()) }
  }

  private fun bindPermissionDescriptionLifecycle(fragment: Fragment) {
    val activity = fragment.activity ?: return
    // getOrPut gives each fragment at most one observer even when the tip is shown twice. The
    // observer sits on the activity lifecycle and closes the tip when the activity stops.
    permissionDescriptionLifecycleObservers.getOrPut(fragment) {
      object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
          dismissPermissionDescriptionTip(fragment)
        }
      }.also { activity.lifecycle.addObserver(it) }
    }
  }

  private fun removePermissionDescriptionLifecycle(fragment: Fragment) {
    val activity = fragment.activity ?: return
    // Does nothing when no observer was bound, so calling dismiss repeatedly is harmless.
    permissionDescriptionLifecycleObservers.remove(fragment)?.let { observer ->
      activity.lifecycle.removeObserver(observer)
    }
  }

  private fun hasShownPermissionDescriptionTip(
    context: Context,
    permissionArray: Array<String>
  ): Boolean {
    // Keyed only by category, so the flag is shared by every fragment and persists across app
    // launches.
    return context.getSharedPreferences(PERMISSION_DESCRIPTION_PREFERENCES, Context.MODE_PRIVATE)
      .getBoolean(getPermissionDescriptionTipKey(permissionArray), false)
  }

  private fun markPermissionDescriptionTipShown(
    context: Context,
    permissionArray: Array<String>
  ) {
    // apply writes to disk in the background, but the new value is visible at once to later reads
    // in this process.
    context.getSharedPreferences(PERMISSION_DESCRIPTION_PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(getPermissionDescriptionTipKey(permissionArray), true)
      .apply()
  }

  private fun getPermissionDescriptionTipKey(permissionArray: Array<String>): String {
    // Any permission other than camera selects the album key. [CAMERA] gives the camera key,
    // [CAMERA, READ_MEDIA_IMAGES] gives the album key, and an empty array gives the camera key.
    return if (shouldCloseSelectorOnPermissionDenied(permissionArray)) {
      KEY_ALBUM_PERMISSION_DESCRIPTION_SHOWN
    } else {
      KEY_CAMERA_PERMISSION_DESCRIPTION_SHOWN
    }
  }

  /**
   * A camera-only denial only offers settings. For album requests, confirm, cancel and a dialog
   * that fails to show all close the selector, so the picker never stays open without media
   * access.
   */
  internal fun showPermissionDeniedDialog(fragment: Fragment, permissionArray: Array<String>) {
    val context = fragment.context ?: return
    val shouldCloseSelectorWhenDenied = shouldCloseSelectorOnPermissionDenied(permissionArray)
    val message = if (shouldCloseSelectorWhenDenied) {
      R.string.jj_picture_selector_permission_dialog_album_message
    } else {
      R.string.jj_picture_selector_permission_dialog_camera_message
    }

    val didShow = JjPictureSelectorDialog.show(
      context,
      context.getString(R.string.jj_picture_selector_permission_common_title),
      context.getString(message),
      context.getString(R.string.jj_picture_selector_permission_dialog_confirm),
      context.getString(R.string.jj_picture_selector_permission_dialog_cancel),
      {
        openAppPermissionSettings(fragment)
        if (shouldCloseSelectorWhenDenied) {
          closePictureSelector(fragment)
        }
      },
      {
        if (shouldCloseSelectorWhenDenied) {
          closePictureSelector(fragment)
        }
      }
    )
    if (!didShow && shouldCloseSelectorWhenDenied) {
      closePictureSelector(fragment)
    }
  }

  private fun shouldCloseSelectorOnPermissionDenied(permissionArray: Array<String>): Boolean {
    // Compares each entry with the first entry of the library's CAMERA array. An empty array
    // yields false.
    return permissionArray.any { permission -> permission != PermissionConfig.CAMERA[0] }
  }

  private fun openAppPermissionSettings(fragment: Fragment) {
    val activity = fragment.activity ?: return
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      // A "package" URI opens this app's own details page in system settings.
      data = Uri.fromParts("package", activity.packageName, null)
    }
    activity.startActivity(intent)
  }

  private fun closePictureSelector(fragment: Fragment) {
    // Only a selector that is still added is closed, and fragments of any other type are ignored.
    if (fragment.isAdded) {
      (fragment as? PictureSelectorFragment)?.onKeyBackFragmentFinish()
    }
  }

  companion object {
    private const val PERMISSION_DESCRIPTION_PREFERENCES =
      "jj_picture_selector_permission_description"
    private const val KEY_ALBUM_PERMISSION_DESCRIPTION_SHOWN =
      "album_permission_description_shown"
    private const val KEY_CAMERA_PERMISSION_DESCRIPTION_SHOWN =
      "camera_permission_description_shown"
    /**
     * Weak keys let a fragment's entry disappear once the fragment is otherwise unreachable. Being
     * in the companion, the map is shared by all module instances.
     */
    private val permissionDescriptionLifecycleObservers =
      WeakHashMap<Fragment, DefaultLifecycleObserver>()
  }
}
