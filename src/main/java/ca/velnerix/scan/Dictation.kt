package ca.velnerix.scan

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * Opens the system speech recogniser for meal text. A missing recogniser, a failed
 * launch or a failed result all report voice input as unavailable; cancellation
 * is passed on unchanged.
 */
internal object Dictation {
  /** The recogniser launch in flight, for stop. */
  @Volatile
  private var listening: Job? = null

  fun available(context: Context) =
    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).resolveActivity(context.packageManager) != null

  /** @return the trimmed transcript, or an empty string when none was returned. */
  suspend fun listen(
    context: Context,
    dialog: AppContextActivityResultLauncher<SpeechPrompt, SpeechHeard>,
    locale: String,
  ): String {
    // Checked before launching so a missing recogniser fails without opening anything.
    if (!available(context)) throw unavailable()
    val result = try {
      withContext(Dispatchers.Main) {
        listening = coroutineContext.job
        dialog.launch(SpeechPrompt(locale, ScanText.t("Say what you ate")))
      }
    } catch (_: ActivityNotFoundException) {
      throw unavailable()
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      throw unavailable()
    }
    // A failed result is reported the same way as a failed launch.
    if (result.failed) {
      throw unavailable()
    }
    return result.text.orEmpty().trim()
  }

  /** Cancels a listen in flight; the cancellation passes on to its caller. */
  fun stop() {
    listening?.cancel()
  }

  private fun unavailable() = LabelScanException(
    "E_UNAVAILABLE",
    ScanText.t("Voice input isn’t available right now. Type what you ate instead."),
  )
}
