/*
 * Holds the outcome of one speech-recognition dialog, as SpeechDialog.parseResult builds it.
 */
package ca.velnerix.scan

/**
 * text is null when nothing was heard; failed is true only for recognizer error result codes.
 */
data class SpeechHeard(
    val text: String?,
    val failed: Boolean,
)
