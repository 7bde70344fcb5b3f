// Stand-in for ML Kit's TextRecognition (com.google.mlkit.vision.text.TextRecognition): hands out
// the tesseract-backed recognizer.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
