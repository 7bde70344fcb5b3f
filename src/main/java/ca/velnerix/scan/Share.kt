package ca.velnerix.scan

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/**
 * Holds at most one scan file shared to the app (ACTION_VIEW data or ACTION_SEND EXTRA_STREAM)
 * until JS takes it.
 */
object Share {
  private var pending: Uri? = null

  /** Called by MainActivity with each intent it is started or reused with. */
  @Synchronized
  fun receive(intent: Intent?) {
    val uri = when (intent?.action) {
      Intent.ACTION_VIEW -> intent.data
      Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
      else -> null
    }
    if (uri != null) pending = uri
  }

  /** `{ uri }` of the pending share, once; null when there is none. */
  @Synchronized
  fun takePending(): Map<String, String>? {
    val uri = pending ?: return null
    pending = null
    return mapOf("uri" to uri.toString())
  }
}
