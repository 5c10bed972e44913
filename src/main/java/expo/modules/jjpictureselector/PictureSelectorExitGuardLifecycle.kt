/*
 * Hooks into the picture selector library's fragment lifecycle to confirm before exiting with a
 * selection and to attach motion photo controllers. For the grid fragment, work waits for a posted
 * runnable, then binds a back-press callback, back and cancel button listeners, a grid badge
 * controller and the optional caller hook, and registers a back stack listener that repeats this
 * binding once every preview is gone. For the preview fragment, a preview controller is bound.
 * Companion maps keyed by fragment hold these objects across all instances, so each bind first
 * tears down the old entry and onDestroy releases them.
 */
package expo.modules.jjpictureselector

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.luck.picture.lib.PictureSelectorFragment
import com.luck.picture.lib.PictureSelectorPreviewFragment
import com.luck.picture.lib.basic.IBridgeViewLifecycle
import com.luck.picture.lib.config.SelectorProviders
import expo.modules.jjpictureselector.dialog.JjPictureSelectorDialog
import java.util.WeakHashMap

/**
 * Runs at the end of every bindExitInterceptors call, so it can run several times for one
 * fragment: once at creation and again after each return from preview.
 */
internal class PictureSelectorExitGuardLifecycle(
  private val onBindSelectorActions: ((PictureSelectorFragment, View) -> Unit)? = null
) : IBridgeViewLifecycle {
  companion object {
    /**
     * Shared by every lifecycle instance and keyed per fragment, so a rebind or onDestroy can find
     * and undo what an earlier bind registered.
     */
    private val previewBackStackListeners = WeakHashMap<PictureSelectorFragment, FragmentManager.OnBackStackChangedListener>()
    private val systemBackCallbacks = WeakHashMap<PictureSelectorFragment, OnBackPressedCallback>()
    private val motionPhotoGridBadgeControllers = WeakHashMap<PictureSelectorFragment, MotionPhotoGridBadgeController>()
    private val motionPhotoPreviewControllers = WeakHashMap<PictureSelectorPreviewFragment, MotionPhotoPreviewController>()
  }

  override fun onViewCreated(fragment: Fragment, view: View, savedInstanceState: Bundle?) {
    if (fragment is PictureSelectorFragment) {
      // Deferred until the view is attached; the fragment may already be removed when the runnable
      // runs, so it is checked again.
      view.post {
        if (fragment.isAdded && fragment.view != null) {
          bindExitInterceptors(fragment, view)
          bindPreviewBackStackListener(fragment)
        }
      }
      return
    }
    if (fragment is PictureSelectorPreviewFragment) {
      view.post {
        if (fragment.isAdded && fragment.view != null) {
          bindMotionPhotoPreview(fragment, view)
        }
      }
    }
  }

  override fun onDestroy(fragment: Fragment) {
    if (fragment is PictureSelectorFragment) {
      // Detaches the back callback from the dispatcher, the back stack listener from the manager,
      // and the badge controller, so none outlive the fragment.
      systemBackCallbacks.remove(fragment)?.remove()
      removePreviewBackStackListener(fragment)
      motionPhotoGridBadgeControllers.remove(fragment)?.unbind()
    }
    if (fragment is PictureSelectorPreviewFragment) {
      motionPhotoPreviewControllers.remove(fragment)?.unbind()
    }
  }

  private fun bindExitInterceptors(fragment: PictureSelectorFragment, rootView: View) {
    bindSystemBackInterceptor(fragment)
    bindExitButtonInterceptor(fragment, rootView)
    bindMotionPhotoGridBadge(fragment, rootView)
    onBindSelectorActions?.invoke(fragment, rootView)
  }

  private fun bindMotionPhotoGridBadge(fragment: PictureSelectorFragment, rootView: View) {
    // Unbinding the previous controller keeps a rebind after preview from leaving two controllers
    // active on the same grid.
    motionPhotoGridBadgeControllers.remove(fragment)?.unbind()
    val controller = MotionPhotoGridBadgeController(fragment, rootView)
    motionPhotoGridBadgeControllers[fragment] = controller
    controller.bind()
  }

  private fun bindMotionPhotoPreview(fragment: PictureSelectorPreviewFragment, rootView: View) {
    motionPhotoPreviewControllers.remove(fragment)?.unbind()
    val controller = MotionPhotoPreviewController(fragment, rootView)
    motionPhotoPreviewControllers[fragment] = controller
    controller.bind()
  }

  private fun bindPreviewBackStackListener(fragment: PictureSelectorFragment) {
    val fragmentManager = fragment.parentFragmentManager
    removePreviewBackStackListener(fragment)
    // Fires on every back stack change, including when a preview is pushed; it acts only when no
    // added preview fragment remains.
    val listener = FragmentManager.OnBackStackChangedListener {
      // Skip when the selector fragment is no longer attached or has no view.
      if (!fragment.isAdded || fragment.view == null) {
        return@OnBackStackChangedListener
      }
      // Re-bind only once no preview fragment is shown anymore.
      val hasPreview = fragmentManager.fragments.any { it is PictureSelectorPreviewFragment && it.isAdded }
      if (!hasPreview) {
        bindExitInterceptors(fragment, fragment.requireView())
      }
    }
    previewBackStackListeners[fragment] = listener
    fragmentManager.addOnBackStackChangedListener(listener)
  }

  private fun removePreviewBackStackListener(fragment: PictureSelectorFragment) {
    // No-op when no listener was registered for this fragment.
    val listener = previewBackStackListeners.remove(fragment) ?: return
    fragment.parentFragmentManager.removeOnBackStackChangedListener(listener)
  }

  private fun bindSystemBackInterceptor(fragment: PictureSelectorFragment) {
    // Clean up any previously registered callback for this fragment (defensive)
    systemBackCallbacks.remove(fragment)?.remove()

    // Always enabled; tied to viewLifecycleOwner, so the dispatcher drops it when the view is
    // destroyed, and as the latest callback added it runs before earlier ones.
    val callback = object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        if (showExitConfirmIfNeeded(fragment)) {
          return
        }
        // Fall through: invoke the default finish logic
        fragment.onKeyBackFragmentFinish()
      }
    }
    systemBackCallbacks[fragment] = callback
    fragment.requireActivity().onBackPressedDispatcher.addCallback(fragment.viewLifecycleOwner, callback)
    // The library's key listener on the root view finishes on the back key before the activity
    // sees it, so the key is handed to the back dispatcher instead.
    fragment.requireView().setOnKeyListener { _, keyCode, event ->
      val isBackRelease = keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
      if (isBackRelease) {
        fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
      }
      isBackRelease
    }
  }

  private fun bindExitButtonInterceptor(fragment: PictureSelectorFragment, rootView: View) {
    val clickListener = View.OnClickListener {
      if (showExitConfirmIfNeeded(fragment)) {
        return@OnClickListener
      }
      fragment.onKeyBackFragmentFinish()
    }
    // Both views share one listener; an id missing from the layout yields null and is skipped.
    rootView.findViewById<View>(R.id.ps_iv_left_back)?.setOnClickListener(clickListener)
    rootView.findViewById<View>(R.id.ps_tv_cancel)?.setOnClickListener(clickListener)
  }

  /**
   * A true result means the dialog handled the exit and the caller must stop. Example: with zero
   * items selected, or no context, it returns false and the caller finishes at once.
   */
  private fun showExitConfirmIfNeeded(fragment: Fragment): Boolean {
    val context: Context = fragment.context ?: return false
    val selectCount = SelectorProviders.getInstance().selectorConfig.getSelectCount()
    if (selectCount <= 0) {
      return false
    }

    val title = context.getString(R.string.jj_picture_selector_exit_dialog_title)
    val message = context.getString(R.string.jj_picture_selector_exit_dialog_message)
    val confirmText = context.getString(R.string.jj_picture_selector_exit_dialog_confirm)
    val cancelText = context.getString(R.string.jj_picture_selector_exit_dialog_cancel)

    // The result of show becomes this method's result. On confirm, finishing happens only while
    // the fragment is still added, and the cast is needed because the parameter is a plain
    // Fragment.
    return JjPictureSelectorDialog.show(context, title, message, confirmText, cancelText, {
      if (fragment.isAdded) {
        // The dialog may take time to respond; the fragment may have been removed (e.g. activity destroyed),
        // so use lifecycle state checks before performing exit operations.
        (fragment as? PictureSelectorFragment)?.onKeyBackFragmentFinish()
      }
    })
  }
}
