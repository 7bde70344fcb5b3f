// Stands in for Expo's module runtime (expo-modules-core): the base class of native views shown by JavaScript.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** Real Expo lays such views out with Android's own layout pass; here Android always lays them out. */
  open val shouldUseAndroidLayout = false
}
