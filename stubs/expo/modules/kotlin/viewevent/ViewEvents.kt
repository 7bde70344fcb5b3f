// Stands in for Expo's module runtime (expo-modules-core): view events, each named after its property and
// sent with the view to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

class MapEventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) =
    ViewEventCallback<Map<String, Any>> { thisRef.appContext.onViewEvent(thisRef, property.name, it) }
}
