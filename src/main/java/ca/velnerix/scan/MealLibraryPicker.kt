/*
 * Bridges the system photo picker into Expo's activity-result API. Both directions build a
 * multi-select, images-only picker capped at the input's limit, so launching and parsing agree on
 * the cap. The result is the list of chosen image URIs.
 */
package ca.velnerix.scan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class MealLibraryPicker : AppContextActivityResultContract<MealLibrary, List<Uri>> {
  override fun createIntent(context: Context, input: MealLibrary): Intent =
    ActivityResultContracts.PickMultipleVisualMedia(maxItems = input.limit)
      .createIntent(
        context,
        PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly)
      )

  override fun parseResult(input: MealLibrary, resultCode: Int, intent: Intent?): List<Uri> =
    ActivityResultContracts.PickMultipleVisualMedia(maxItems = input.limit).parseResult(resultCode, intent)
}
