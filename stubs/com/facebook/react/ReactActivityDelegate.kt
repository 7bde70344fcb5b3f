// Stands in for React Native's ReactActivityDelegate: receives the activity's lifecycle.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(activity: ReactActivity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {}
  open fun onResume() {}
  open fun onPause() {}
  open fun onDestroy() {}
}
