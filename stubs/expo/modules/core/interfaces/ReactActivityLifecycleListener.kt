// Stand-in for Expo's module runtime (expo-modules-core): called by the host when the activity sets its content.
package expo.modules.core.interfaces

import android.app.Activity

interface ReactActivityLifecycleListener {
  fun onContentChanged(activity: Activity) {}
}
