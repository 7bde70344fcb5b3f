// Stands in for Expo's module runtime (expo-modules-core): activity-result contracts and launchers. Launchers
// register with the activity's ActivityResultRegistry, so a result delivered to the activity resumes launch.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Launchers start the contract's intent on the main thread and resume the suspended launch with
 * its parsed result; the caller keys each launcher by owner plus a running count.
 */
interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent
  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I, O>(
  private val activity: ComponentActivity,
  key: String,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  private var waiting: ((ActivityResult) -> Unit)? = null
  private val launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.StartActivityForResult()) {
    waiting?.also { waiting = null }?.invoke(it)
  }

  suspend fun launch(input: I): O = withContext(Dispatchers.Main.immediate) {
    suspendCancellableCoroutine { continuation ->
      waiting = { continuation.resumeWith(runCatching { contract.parseResult(input, it.resultCode, it.data) }) }
      launcher.launch(contract.createIntent(activity, input))
    }
  }
}

class AppContextActivityResultCaller(private val activity: ComponentActivity, private val owner: String) {
  private var count = 0

  fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
    AppContextActivityResultLauncher(activity, "$owner#${count++}", contract)
}
