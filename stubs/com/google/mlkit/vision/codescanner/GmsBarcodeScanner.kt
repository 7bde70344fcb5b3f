// Stand-in for Google Play services' code scanner client (GmsBarcodeScanner): its scanning
// screen and camera are a device's; here a scan ends with what GmsBarcodeScanning was told.
package com.google.mlkit.vision.codescanner

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
  fun startScan(): Task<Barcode> = GmsBarcodeScanning.scan(options)
}
