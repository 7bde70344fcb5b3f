// Stand-in for Google Play services' GmsBarcodeScanning (com.google.mlkit.vision.codescanner).
// A test or the example says what the camera sees before a scan: show(value, format) makes the
// next scan complete with that barcode (when its format is one the options accept), showNothing()
// makes it cancel as a person backing out would, failCamera() makes it fail as a camera that
// could not open. Each scan uses what was shown once; with nothing shown it cancels.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

object GmsBarcodeScanning {
  private var shown: Barcode? = null
  private var cameraFails = false

  @JvmStatic
  fun getClient(context: Context, options: GmsBarcodeScannerOptions = GmsBarcodeScannerOptions.Builder().build()) =
    GmsBarcodeScanner(options)

  @JvmStatic
  @Synchronized
  fun show(value: String, format: Int) {
    shown = Barcode(value, format)
    cameraFails = false
  }

  @JvmStatic
  @Synchronized
  fun showNothing() {
    shown = null
    cameraFails = false
  }

  @JvmStatic
  @Synchronized
  fun failCamera() {
    shown = null
    cameraFails = true
  }

  @Synchronized
  internal fun scan(options: GmsBarcodeScannerOptions): Task<Barcode> {
    val barcode = shown
    val fails = cameraFails
    showNothing()
    return when {
      fails -> Tasks.forException(IllegalStateException("The camera couldn't open"))
      barcode != null && (options.formats.isEmpty() || barcode.format in options.formats) -> Tasks.forResult(barcode)
      else -> Tasks.forCanceled()
    }
  }
}
