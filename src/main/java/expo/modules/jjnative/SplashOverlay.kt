/*
 * Shows a full-screen splash image over an activity's content and fades it out once. The shared
 * dismissed flag makes hide final, so show returns at once after it. overlayView holds the single
 * current image, so show can replace it and hide can remove it.
 */
package expo.modules.jjnative

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import expo.modules.splashscreen.SplashScreenManager

/**
 * 通过 addContentView 在 Activity 最顶层插入启动图，
 * 完全覆盖 React 渲染。
 */
object SplashOverlay {

    private var overlayView: ImageView? = null
    private var dismissed = false

    fun show(activity: Activity) {
        if (dismissed) return
        // A repeated show removes the earlier image first, so overlays do not stack.
        overlayView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        val imageView = ImageView(activity).apply {
            setImageResource(R.drawable.jj_splash_full)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.WHITE)
        }
        overlayView = imageView
        activity.addContentView(imageView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // 立即隐藏原生 Splash
        SplashScreenManager.hide()
    }

    fun hide() {
        dismissed = true
        // View work is posted to the main looper because callers may be off the main thread.
        // overlayView is cleared before the 400 ms fade, so a second hide finds nothing to
        // animate.
        Handler(Looper.getMainLooper()).post {
            overlayView?.let {
                overlayView = null
                it.animate().alpha(0f).setDuration(400).withEndAction {
                    (it.parent as? ViewGroup)?.removeView(it)
                }.start()
            }
        }
    }
}
