/*
 * Shows a title and message in a dialog fixed to the top of the screen with no dimming. It has no
 * buttons and cannot be cancelled by the user, so it closes only when dismiss(fragment) is called.
 * show() and dismiss() both find it by a private tag in the host activity's fragment manager, not
 * in the fragment's own child manager. The pair is meant to be called in order, show and then
 * dismiss.
 */
package expo.modules.jjpictureselector.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import expo.modules.jjpictureselector.R

class JjPictureSelectorPermissionDescriptionDialog : DialogFragment() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_TITLE, R.style.JjPictureSelectorPermissionDescriptionDialog)
    // Together with the outside-touch setting below, this means back press and outside touches
    // leave it open.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return Dialog(requireContext(), theme).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      setCanceledOnTouchOutside(false)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View = inflater.inflate(R.layout.jj_picture_selector_permission_description_dialog, container, false)

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?,
  ) {
    super.onViewCreated(view, savedInstanceState)
    // Absent arguments display as empty text instead of failing.
    view.findViewById<TextView>(R.id.titleTextView).text = requireArguments().getString(ARG_TITLE).orEmpty()
    view.findViewById<TextView>(R.id.messageTextView).text = requireArguments().getString(ARG_MESSAGE).orEmpty()
  }

  override fun onStart() {
    super.onStart()
    dialog?.window?.apply {
      setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      // Pinned to the top edge with a dim of zero, so the screen underneath stays fully visible.
      setGravity(Gravity.TOP)
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      setDimAmount(0f)
    }
  }

  companion object {
    private const val TAG = "JjPictureSelectorPermissionDescriptionDialog"
    private const val ARG_TITLE = "arg_title"
    private const val ARG_MESSAGE = "arg_message"

    fun show(
      fragment: Fragment,
      title: String,
      message: String,
    ): Boolean {
      val activity = fragment.activity ?: return false
      val fragmentManager = activity.supportFragmentManager
      // Unlike the confirm dialog, an instance already present counts as failure here, and so does
      // saved state.
      if (fragmentManager.findFragmentByTag(TAG) != null || fragmentManager.isStateSaved) return false

      JjPictureSelectorPermissionDescriptionDialog()
        .apply {
          arguments =
            Bundle().apply {
              putString(ARG_TITLE, title)
              putString(ARG_MESSAGE, message)
            }
          show(fragmentManager, TAG)
        }
      return true
    }

    /**
     * Does nothing when the fragment has no activity or no dialog is showing. Allowing state loss
     * lets it run after the state has been saved.
     */
    fun dismiss(fragment: Fragment) {
      val activity = fragment.activity ?: return
      (activity.supportFragmentManager.findFragmentByTag(TAG) as? DialogFragment)
        ?.dismissAllowingStateLoss()
    }
  }
}
