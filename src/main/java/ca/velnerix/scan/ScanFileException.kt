package ca.velnerix.scan

import expo.modules.kotlin.exception.CodedException

/** A refused or failed scan file; the code and message reach JS as the rejection. */
class ScanFileException(code: String, message: String) : CodedException(code, message, null)
