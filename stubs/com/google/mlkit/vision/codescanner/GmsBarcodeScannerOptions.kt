// Stand-in for Google Play services' GmsBarcodeScannerOptions
// (com.google.mlkit.vision.codescanner): the formats the scanner accepts.
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
  class Builder {
    private var formats = emptySet<Int>()

    fun setBarcodeFormats(vararg formats: Int) = apply { this.formats = formats.toSet() }

    /** Zooming is the scanner screen's business; there is none here. */
    fun enableAutoZoom() = this

    fun build() = GmsBarcodeScannerOptions(formats)
  }
}
