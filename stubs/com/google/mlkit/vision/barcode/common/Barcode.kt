// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common.Barcode): a scanned
// code's value and format, with the format constants this project reads.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
  companion object {
    const val FORMAT_EAN_13 = 32
    const val FORMAT_EAN_8 = 64
    const val FORMAT_ITF = 128
    const val FORMAT_UPC_A = 512
    const val FORMAT_UPC_E = 1024
  }
}
