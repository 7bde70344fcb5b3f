package ca.velnerix.scan

import expo.modules.kotlin.exception.CodedException

/** A scan, photo or dictation failure; the code and message reach JS as the rejection. */
class LabelScanException(code: String, message: String) : CodedException(code, message, null)
