package ca.velnerix.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/** Opens the system document picker for one openable file of any type. */
class ScanFilePicker : AppContextActivityResultContract<ScanFileRequest, Uri?> {
  override fun createIntent(context: Context, input: ScanFileRequest): Intent =
    Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")

  /** The chosen file, or null when the picker was cancelled. */
  override fun parseResult(input: ScanFileRequest, resultCode: Int, intent: Intent?): Uri? =
    if (resultCode == Activity.RESULT_OK) intent?.data else null
}
