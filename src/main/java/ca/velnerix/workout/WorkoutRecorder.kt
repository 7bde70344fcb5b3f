package ca.velnerix.workout

import expo.modules.kotlin.exception.CodedException

/**
 * Builds an Expo CodedException from a code and message, with no cause.
 */
private fun healthError(code: String, message: String): CodedException =
    CodedException(code, message, null)
