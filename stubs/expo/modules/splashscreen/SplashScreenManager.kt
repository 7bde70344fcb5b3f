// Stands in for expo-splash-screen's SplashScreenManager, which keeps the splash screen up until JavaScript
// hides it; no JavaScript runs here, so there is nothing to hold.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
