/*
 * Shows a dialog with a title, a message and confirm and cancel buttons, whose four texts travel
 * in the arguments bundle and whose two callbacks live only in fields that show() fills in. A tap
 * on either button runs that button's callback and then dismisses. Any other way of closing, such
 * as back press or a touch outside, goes through onDismiss, which runs the cancel callback.
 * isActionHandled makes sure each dismissal runs at most one callback. show() unwraps the context
 * to find a FragmentActivity and reports through its Boolean result whether a dialog is, or
 * already was, on screen.
 */
package expo.modules.jjpictureselector.dialog

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import expo.modules.jjpictureselector.R

class JjPictureSelectorDialog : DialogFragment() {
  /**
   * Neither callback is stored in the bundle, so both are lost when the fragment is recreated.
   */
  private var onConfirmAction: (() -> Unit)? = null
  private var onCancelAction: (() -> Unit)? = null
  /**
   * Set by either button before it dismisses, so that onDismiss does not also run the cancel
   * callback.
   */
  private var isActionHandled = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_TITLE, R.style.JjPictureSelectorLimitDialog)
    // Back press and outside touches close the dialog with isActionHandled still false, so
    // onDismiss treats them as a cancel.
    isCancelable = true
    // A dialog restored after recreation has lost its callbacks, and the one it replaces has
    // already run cancel, so it closes instead of staying up with buttons that do nothing.
    if (savedInstanceState != null) dismissAllowingStateLoss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return Dialog(requireContext(), theme).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      setCanceledOnTouchOutside(true)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View = inflater.inflate(R.layout.jj_picture_selector_dialog, container, false)

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?,
  ) {
    super.onViewCreated(view, savedInstanceState)

    // A missing argument shows as empty text. requireArguments() would throw without a bundle, and
    // show() always sets one.
    view.findViewById<TextView>(R.id.titleTextView).text = requireArguments().getString(ARG_TITLE).orEmpty()
    view.findViewById<TextView>(R.id.messageTextView).text = requireArguments().getString(ARG_MESSAGE).orEmpty()
    view.findViewById<TextView>(R.id.confirmButton).text = requireArguments().getString(ARG_CONFIRM_TEXT).orEmpty()
    view.findViewById<TextView>(R.id.cancelButton).text = requireArguments().getString(ARG_CANCEL_TEXT).orEmpty()

    view.findViewById<View>(R.id.confirmButton).setOnClickListener {
      // The flag is set before the callback runs, so the dismissal below cannot add a second
      // cancel call.
      isActionHandled = true
      onConfirmAction?.invoke()
      // Allowing state loss keeps a tap that arrives after the activity saved its state from
      // throwing.
      dismissAllowingStateLoss()
    }
    view.findViewById<View>(R.id.cancelButton).setOnClickListener {
      isActionHandled = true
      onCancelAction?.invoke()
      dismissAllowingStateLoss()
    }
  }

  /**
   * Example: a touch outside leaves the flag false, so the cancel callback runs once. A confirm
   * tap has already set the flag, so only the confirm callback ran.
   */
  override fun onDismiss(dialog: DialogInterface) {
    if (!isActionHandled) {
      onCancelAction?.invoke()
    }
    // Clearing both callbacks drops the references to the caller's lambdas, and any later
    // dismissal has nothing left to invoke.
    onConfirmAction = null
    onCancelAction = null
    super.onDismiss(dialog)
  }

  override fun onStart() {
    super.onStart()
    // The window exists only once the dialog has been created. It spans the full width with a
    // transparent background and dims what lies behind it by 0.45.
    dialog?.window?.apply {
      setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      setDimAmount(0.45f)
    }
  }

  companion object {
    const val TAG = "JjPictureSelectorLimitDialog"

    private const val ARG_TITLE = "arg_title"
    private const val ARG_MESSAGE = "arg_message"
    private const val ARG_CONFIRM_TEXT = "arg_confirm_text"
    private const val ARG_CANCEL_TEXT = "arg_cancel_text"

    fun show(
      context: Context,
      title: String,
      message: String,
      confirmText: String,
      cancelText: String,
      onConfirm: (() -> Unit)? = null,
      onCancel: (() -> Unit)? = null,
    ): Boolean {
      val activity = findFragmentActivity(context) ?: return false
      val fragmentManager = activity.supportFragmentManager
      // A dialog already under TAG counts as success. The new texts and callbacks are dropped, and
      // the one on screen keeps its own.
      if (fragmentManager.findFragmentByTag(TAG) != null) return true
      // Committing after the state is saved would throw, so this returns false and neither
      // callback is ever run.
      if (fragmentManager.isStateSaved) return false

      JjPictureSelectorDialog()
        .apply {
          onConfirmAction = onConfirm
          onCancelAction = onCancel
          arguments =
            Bundle().apply {
              putString(ARG_TITLE, title)
              putString(ARG_MESSAGE, message)
              putString(ARG_CONFIRM_TEXT, confirmText)
              putString(ARG_CANCEL_TEXT, cancelText)
            }
          show(fragmentManager, TAG)
        }
      return true
    }

    /**
     * Follows baseContext through wrappers until it reaches a FragmentActivity. For example, a
     * theme wrapper around the activity yields the activity, while an application context ends the
     * loop and the final safe cast gives null.
     */
    private fun findFragmentActivity(context: Context): androidx.fragment.app.FragmentActivity? {
      var currentContext: Context? = context
      while (currentContext is ContextWrapper) {
        if (currentContext is androidx.fragment.app.FragmentActivity) return currentContext
        currentContext = currentContext.baseContext
      }
      return currentContext as? androidx.fragment.app.FragmentActivity
    }
  }
}
