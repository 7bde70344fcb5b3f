/*
 * Adapts the Health Connect permission request contract to the Expo activity-result contract
 * interface. A set of permission strings can then be requested, and the set that was granted comes
 * back. Both methods forward to the wrapped contract.
 */
package ca.velnerix.workout

import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.PermissionController

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

internal class HealthPermissionContract : AppContextActivityResultContract<HashSet<String>, Set<String>> {
    private val contract: ActivityResultContract<Set<String>, Set<String>> = PermissionController.createRequestPermissionResultContract()

    override fun createIntent(context: Context, input: HashSet<String>): Intent =
        contract.createIntent(context, input)

    /**
     * The input set is not passed on. The granted set is read only from the result code and
     * intent.
     */
    override fun parseResult(input: HashSet<String>, resultCode: Int, intent: Intent?): Set<String> =
        contract.parseResult(resultCode, intent)
}
