package ca.velnerix.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/**
 * Launches the system speech-recognition dialog through RecognizerIntent
 * and returns the first non-blank result.
 */
class SpeechDialog : AppContextActivityResultContract<SpeechPrompt, SpeechHeard> {
    /**
     * Only one free-form result is requested, in the caller's language.
     */
    override fun createIntent(context: Context, input: SpeechPrompt): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, input.language)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, input.prompt)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

    override fun parseResult(input: SpeechPrompt, resultCode: Int, intent: Intent?): SpeechHeard {
        if (resultCode != Activity.RESULT_OK) {
            // Recognizer error codes count as a failure; any other non-OK code
            // (such as a cancel) just means nothing was heard.
            return when (resultCode) {
                RecognizerIntent.RESULT_AUDIO_ERROR,
                RecognizerIntent.RESULT_CLIENT_ERROR,
                RecognizerIntent.RESULT_NETWORK_ERROR,
                RecognizerIntent.RESULT_SERVER_ERROR -> SpeechHeard(text = null, failed = true)
                else -> SpeechHeard(text = null, failed = false)
            }
        }
        // An OK result with no intent or no results extra still ends as null text, not a failure.
        val results = intent?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        // Blank entries are skipped; an empty or all-blank list gives null text.
        val first = results?.firstOrNull { it.isNotBlank() }
        return SpeechHeard(text = first, failed = false)
    }
}
