/*
 * Builds the system camera's image-capture intent aimed at the URI carried by a LabelPhoto, and
 * turns the activity result into a plain success flag.
 */
package ca.velnerix.scan

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/** Launches the system camera to write a photo to the label's URI. */
class LabelCamera : AppContextActivityResultContract<LabelPhoto, Boolean> {
  override fun createIntent(context: Context, input: LabelPhoto): Intent {
    val uri = Uri.parse(input.uri)
    // The output URI goes both in EXTRA_OUTPUT and in the clip data, with read and write grant
    // flags, so the camera app is granted access to write the photo there.
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
      .putExtra(MediaStore.EXTRA_OUTPUT, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      .apply { clipData = ClipData.newRawUri(null, uri) }
  }

  /**
   * The returned intent is ignored; only RESULT_OK gives true, so a cancelled capture reports
   * false.
   */
  override fun parseResult(input: LabelPhoto, resultCode: Int, intent: Intent?): Boolean =
    resultCode == Activity.RESULT_OK
}
