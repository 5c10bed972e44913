// Stand-in for Expo's module runtime (expo-modules-core): a package hands the host its activity listeners.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> = emptyList()
}
