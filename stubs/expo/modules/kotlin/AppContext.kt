// Stand-in for Expo's module runtime (expo-modules-core): what a module and its views see of the host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

/** The host hands in the React context, the current activity and where module and view events go. */
class AppContext(
  val reactContext: Context?,
  private val activityProvider: () -> Activity?,
  val onEvent: (source: Any, name: String, body: Map<String, Any?>?) -> Unit
) {
  val currentActivity: Activity?
    get() = activityProvider()

  internal fun dispatchViewEvent(view: View, name: String, body: Map<String, Any?>?) = onEvent(view, name, body)
}
