// Stand-in for ML Kit's Latin-script recognizer options
// (com.google.mlkit.vision.text.latin.TextRecognizerOptions); there is nothing to choose here.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
  companion object {
    @JvmField
    val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
