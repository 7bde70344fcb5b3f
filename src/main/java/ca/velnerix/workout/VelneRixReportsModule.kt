package ca.velnerix.workout

import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VelneRixReportsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VelneRixReports")

    // Downloads the private PDF report at the given address with the bearer token and shows it.
    AsyncFunction("preview") { address: String, token: String, promise: Promise ->
      ReportViewer.open(appContext.reactContext, appContext.currentActivity, address, token, promise)
    }.runOnQueue(Queues.MAIN)

    // Exports the given data URL (a PNG or a calendar file) from the current activity.
    AsyncFunction("exportFile") { dataUrl: String, promise: Promise ->
      ReportExports.open(appContext.currentActivity, dataUrl, promise)
    }.runOnQueue(Queues.MAIN)

    // Prints the results page at the given address from the current activity.
    AsyncFunction("printPage") { address: String, promise: Promise ->
      ReportPrinter.print(appContext.currentActivity, address, promise)
    }.runOnQueue(Queues.MAIN)

    // Clears whatever the report helpers are holding on to.
    AsyncFunction("clear") {
      val context = appContext.reactContext
      // With no React context nothing is cleared, and the call still completes.
      if (context != null) {
        clearAll(context)
      }
    }.runOnQueue(Queues.MAIN)

    // Safety net for module teardown, posted to the main thread.
    OnDestroy {
      // Read the context now, outside the posted block, so the block uses this captured
      // application context even if reactContext changes before it runs.
      val context = appContext.reactContext?.applicationContext
      // Posting keeps clearing on the main thread, where every other call in this module runs.
      Handler(Looper.getMainLooper()).post {
        context?.let { clearAll(it) }
      }
    }
  }

  /**
   * Every caller runs this on the main thread.
   */
  private fun clearAll(context: Context) {
    ReportViewer.clear(context)
    ReportExports.clear(context)
    ReportPrinter.clear()
  }
}
