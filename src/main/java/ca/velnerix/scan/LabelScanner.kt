package ca.velnerix.scan

import android.content.ActivityNotFoundException
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.ExifInterface
import android.content.Context
import androidx.core.content.FileProvider
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Scans a nutrition label and reads it into lines of text, top to bottom.
//
// The photo goes into a cache directory that is cleared before each shot, and
// the image is deleted as soon as it has been read. The only thing that
// survives a scan is the text.
internal object LabelScanner {
  // Returns one of:
  //   { lines: [String, ...] }  the text read off the label, top to bottom;
  //                             an empty list is a good photo of nothing legible
  //   { cancelled: true }       the person backed out of the camera
  //
  // Throws a LabelScanException with a message: E_CAMERA_DENIED,
  // E_CAMERA, E_UNSUPPORTED (no camera app can scan), or E_READ.
  suspend fun scan(
    context: Context,
    camera: AppContextActivityResultLauncher<LabelPhoto, Boolean>,
    permissions: Permissions?
  ): Map<String, Any> {
    if (!CameraAccess.allowsCameraApp(context, permissions)) {
      throw LabelScanException(
        "E_CAMERA_DENIED",
        ScanText.t("Allow camera access for VelneRix in Settings to scan labels.")
      )
    }

    val directory = File(context.cacheDir, "label-scans").apply {
      mkdirs()
      // Clears photos left by earlier scans whose cleanup never ran.
      listFiles()?.forEach { it.delete() }
    }
    val photo = File.createTempFile("label", ".jpg", directory)

    try {
      val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.velnerix.scan.fileprovider",
        photo
      )

      val taken = try {
        withContext(Dispatchers.Main) { camera.launch(LabelPhoto(uri.toString())) }
      } catch (_: ActivityNotFoundException) {
        throw LabelScanException(
          "E_UNSUPPORTED",
          ScanText.t("This phone can’t scan labels. Enter the values instead.")
        )
      } catch (error: CancellationException) {
        // Rethrown as is so cancelling the scan cancels the caller, instead of being reported as
        // E_CAMERA.
        throw error
      } catch (_: Exception) {
        throw LabelScanException("E_CAMERA", ScanText.t("The camera couldn’t open. Please try again."))
      }
      if (!taken) return mapOf("cancelled" to true)
      // An empty file after a confirmed shot counts as a photo with no text, not an error.
      if (photo.length() == 0L) return mapOf("lines" to emptyList<String>())

      val lines = try {
        withContext(Dispatchers.Default) { read(photo) }
      } catch (error: CancellationException) {
        // Rethrown so a cancelled read is not reported as E_READ.
        throw error
      } catch (throwable: Throwable) {
        throw LabelScanException(
          "E_READ",
          ScanText.t("The label couldn’t be read. Try again in good light.")
        )
      }

      return mapOf("lines" to lines)
    } finally {
      // Runs on every exit, including cancellation and errors, so the photo never outlives the
      // scan.
      photo.delete()
    }
  }

  // The text of an image, joined into rows: lines are grouped by their vertical
  // centre, rows run top to bottom and the lines in a row left to right.
  internal suspend fun read(photo: File): List<String> {
    val text = recognise(photo)

    val words = text.textBlocks
      .flatMap { it.lines }
      .mapNotNull { line -> line.boundingBox?.let { Word(line.text, it) } }
    // Also keeps the median index below from reading an empty list.
    if (words.isEmpty()) return emptyList()

    // Half the median line height: lines whose centres are this close share a row.
    val tolerance = words.map { it.box.height() }.sorted()[words.size / 2] * 0.5f

    val rows = mutableListOf<Pair<Float, MutableList<Word>>>()
    for (word in words.sortedBy { it.box.exactCenterY() }) {
      val centre = word.box.exactCenterY()
      // A row is matched against the centre of its first, highest line, which never moves. With
      // tolerance 10, centres 100, 108 and 115 give two rows, because 115 is 15 from 100.
      val row = rows.find { abs(it.first - centre) <= tolerance }
      if (row != null) row.second.add(word) else rows.add(centre to mutableListOf(word))
    }

    return rows
      .sortedBy { it.first }
      .map { (_, row) -> row.sortedBy { it.box.left }.joinToString(" ") { it.text } }
  }

  private suspend fun recognise(photo: File): Text {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(photo.path, options)
    // Halve the decoded size while the long edge would still be at least 4000px.
    var sample = 1
    // A long edge of 12000 gives sample 2 (12000/2 = 6000, then 12000/4 = 3000 stops), so the
    // bitmap is decoded at about 6000px.
    while (max(options.outWidth, options.outHeight) / (sample * 2) >= 4_000) sample *= 2

    val bitmap = BitmapFactory.decodeFile(
      photo.path,
      BitmapFactory.Options().apply { inSampleSize = sample }
    ) ?: throw IllegalStateException("Unreadable photo")

    val rotation = when (ExifInterface(photo.path).getAttributeInt(
      ExifInterface.TAG_ORIENTATION,
      ExifInterface.ORIENTATION_NORMAL
    )) {
      // Transposed and transversed images get the matching rotation and their mirroring is
      // ignored.
      ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
      ExifInterface.ORIENTATION_ROTATE_180 -> 180
      ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
      else -> 0
    }

    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    try {
      return suspendCancellableCoroutine { continuation ->
        recognizer.process(InputImage.fromBitmap(bitmap, rotation))
          .addOnSuccessListener { continuation.resume(it) }
          .addOnFailureListener { continuation.resumeWithException(it) }
      }
    } finally {
      // Runs even when recognition fails or is cancelled.
      recognizer.close()
      bitmap.recycle()
    }
  }

  private class Word(val text: String, val box: Rect)
}
