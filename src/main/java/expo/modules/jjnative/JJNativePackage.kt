/*
 * Supplies one SplashOverlayLifecycleListener for each React activity context the Expo package
 * system passes in.
 */
package expo.modules.jjnative

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class JJNativePackage : Package {
  override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> {
    return listOf(SplashOverlayLifecycleListener())
  }
}
