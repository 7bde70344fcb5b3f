// Stands in for Expo's ReactActivityDelegateWrapper: where the host loads the modules when the activity is
// created and tells them of foreground, background and destroy.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /** The host of this activity's modules. */
  val appContext = AppContext(activity)

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    appContext.create()
  }

  override fun onResume() {
    delegate.onResume()
    appContext.hook("foreground")
  }

  override fun onPause() {
    delegate.onPause()
    appContext.hook("background")
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext.hook("destroy")
  }
}
