// Stand-in for Expo's module runtime (expo-modules-core): `val onX by EventDispatcher()` in a view
// sends the event named after the property to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback {
  operator fun invoke(body: Map<String, Any?>)
}

open class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>) =
    ViewEventCallback { body -> view.appContext.onEvent(view, property.name, body) }
}

class MapEventDispatcher : EventDispatcher()
