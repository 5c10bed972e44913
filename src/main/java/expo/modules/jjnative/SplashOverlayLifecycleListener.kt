/*
 * Shows the splash overlay on an activity whenever the React activity lifecycle reports that the
 * activity's content view has changed.
 */
package expo.modules.jjnative

import android.app.Activity
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class SplashOverlayLifecycleListener : ReactActivityLifecycleListener {
    /**
     * 在 Activity 的内容视图变化时调用
     */
    override fun onContentChanged(activity: Activity) {
        // 显示启动画面覆盖层
        SplashOverlay.show(activity)
    }
}
