/*
 * Carries the language tag and on-screen prompt that SpeechDialog puts into the recognizer intent.
 */
package ca.velnerix.scan

import java.io.Serializable

data class SpeechPrompt(
    val language: String,
    val prompt: String,
) : Serializable
