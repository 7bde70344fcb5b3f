package ca.velnerix.scan

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/** A plain native view for the scan module; nothing gives it more. */
class VelneRixScanView(context: Context, appContext: AppContext) : ExpoView(context, appContext)
