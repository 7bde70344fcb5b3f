package ca.velnerix.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import ca.velnerix.scan.Share
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Hand expo-splash-screen the activity reference before the React root is created.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // passing null skips View-restoration when the OS recreates the Activity, so the
    // navigator can't restore an invalid state
    super.onCreate(null)
    Share.receive(intent)
  }

  /** A scan file shared while the app runs arrives here instead of in onCreate. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    Share.receive(intent)
  }

  /**
   * On Android R and below, move the task to the background instead of finishing the
   * root activity; fall back to the default behaviour when that isn't possible.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With nonRoot false the task moves only when this is its root activity; a false result
      // means nothing moved, so finish normally instead.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      // Return after a successful move so the default handling doesn't also finish the activity.
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /** Wraps the default React delegate in Expo's delegate wrapper. */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ) {})
}
