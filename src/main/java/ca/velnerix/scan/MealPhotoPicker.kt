/*
 * Lets the user photograph a meal or choose library photos, then stores each image as a
 * downscaled, upright JPEG in the app cache. pick checks for a camera and camera permission,
 * launches the camera or library on the main thread, then calls save on the IO dispatcher for each
 * selection. It returns a map holding either "cancelled" or "uris", and a finally block deletes
 * the temporary capture. Saved copies stay in the meal-photos folder until clear deletes it.
 */
package ca.velnerix.scan

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens either the camera or the feature's private multi-select photo library. */
internal object MealPhotoPicker {
  /**
   * Both checks are needed: a device can report a camera yet have no app that handles the capture
   * intent.
   */
  fun cameraAvailable(
    context: Context,
  ): Boolean = context.packageManager.hasSystemFeature(
    PackageManager.FEATURE_CAMERA_ANY,
  ) && Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    .resolveActivity(context.packageManager) != null

  /** Takes one meal photo or picks up to four from the library and returns saved copies. */
  suspend fun pick(
    context: Context,
    camera: Boolean,
    cameraLauncher: AppContextActivityResultLauncher<LabelPhoto, Boolean>,
    library: AppContextActivityResultLauncher<MealLibrary, List<@JvmSuppressWildcards Uri>>,
    permissions: Permissions?,
  ): Map<String, Any> {
    if (camera && !cameraAvailable(context)) {
      throw noCamera()
    }
    if (
      camera &&
      !CameraAccess.allowsCameraApp(context, permissions)
    ) {
      throw LabelScanException(
        "E_CAMERA_DENIED",
        ScanText.t("Allow camera access for VelneRix in Settings to photograph meals."),
      )
    }

    // Files left in this folder by earlier calls are deleted before a new capture target is
    // created.
    val cameraFolder = File(context.cacheDir, "meal-camera")
    cameraFolder.mkdirs()
    cameraFolder.listFiles()?.forEach(File::delete)
    val cameraFile = if (camera) {
      // Target file the camera app writes into; it is deleted when this call ends.
      File.createTempFile("meal", ".jpg", cameraFolder)
    } else {
      null
    }

    return try {
      val selections = try {
        // The launchers run on the main dispatcher; decoding and saving happen later on IO.
        withContext(Dispatchers.Main) {
          if (cameraFile == null) {
            library
              .launch(MealLibrary())
              .take(4)
          } else {
            val output = FileProvider.getUriForFile(
              context,
              "${context.packageName}.velnerix.scan.fileprovider",
              cameraFile,
            )
            val captured = cameraLauncher.launch(LabelPhoto(output.toString()))
            // A true result alone is not enough, because an empty file means nothing was written;
            // that case is treated like a cancel.
            if (captured && cameraFile.length() > 0L) {
              listOf(Uri.fromFile(cameraFile))
            } else {
              emptyList()
            }
          }
        }
      } catch (error: ActivityNotFoundException) {
        throw if (camera) {
          noCamera()
        } else {
          LabelScanException(
            "E_NO_SCREEN",
            ScanText.t("The photos couldn\u2019t open. Please try again."),
          )
        }
      } catch (error: CancellationException) {
        // Rethrown here so that coroutine cancellation is not turned into E_NO_SCREEN by the
        // catch-all below.
        throw error
      } catch (_: Exception) {
        throw LabelScanException(
          "E_NO_SCREEN",
          ScanText.t("The photos couldn\u2019t open. Please try again."),
        )
      }
      if (selections.isEmpty()) return mapOf("cancelled" to true)

      val saved = withContext(Dispatchers.IO) {
        // A photo that fails to save is dropped; an error is raised only when none of them could
        // be saved.
        selections
          .mapNotNull { selection -> runCatching { save(context, selection) }.getOrNull() }
      }
      if (saved.isEmpty()) {
        throw LabelScanException(
          "E_SAVE",
          ScanText.t("The photos couldn\u2019t be prepared. Please try again."),
        )
      }
      mapOf("uris" to saved)
    } finally {
      // The capture is only needed until its copy has been saved.
      cameraFile?.delete()
    }
  }

  private fun noCamera(): LabelScanException = LabelScanException(
    "E_NO_CAMERA",
    ScanText.t("This device has no camera. Choose photos instead."),
  )

  private fun folder(
    context: Context,
  ): File = File(context.cacheDir, "meal-photos")

  /** Downsamples a photo, applies its EXIF orientation and saves it as a cached JPEG; returns its file URI. */
  @Throws(FileNotFoundException::class)
  fun save(
    context: Context,
    uri: Uri,
  ): String {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass reads only the dimensions, without allocating pixels.
    resolver.openInputStream(uri)?.use { stream ->
      BitmapFactory.decodeStream(stream, null, bounds)
    }
    var sample = 1
    // Halves the image while the result stays at least 1024 pixels: for a 4000-pixel longest side,
    // 4000/2=2000 gives 2, then 4000/4=1000 stops. If the bounds could not be read, the dimensions
    // stay negative and sample stays 1.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) {
      sample *= 2
    }
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val decoded = resolver.openInputStream(uri)?.use { stream ->
      BitmapFactory.decodeStream(stream, null, options)
    } ?: error("Unreadable photo")
    // Missing or unreadable EXIF data falls back to normal orientation.
    val orientation = runCatching {
      resolver.openInputStream(uri)?.use { stream ->
        ExifInterface(stream).getAttributeInt(
          ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL,
        )
      }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    // Finishes the downscale: a 2000-pixel decode gets 1024/2000 ≈ 0.512, while smaller images are
    // never enlarged.
    val scale = min(1F, 1024F / max(decoded.width, decoded.height))
    val matrix = Matrix().apply {
      // The scale comes first and each orientation step is post-applied, so rotations and flips
      // act on the scaled image.
      postScale(scale, scale)
      when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90F)
        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180F)
        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270F)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1F, 1F)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1F, -1F)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
          postRotate(90F)
          postScale(-1F, 1F)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
          postRotate(-90F)
          postScale(-1F, 1F)
        }
      }
    }
    val baked = Bitmap.createBitmap(
      decoded,
      0,
      0,
      decoded.width,
      decoded.height,
      matrix,
      true,
    )
    try {
      val output = folder(context).apply { mkdirs() }
      // A random name keeps earlier copies from being overwritten.
      val file = File(output, "meal-${UUID.randomUUID()}.jpg")
      // Saves at JPEG quality 70; check turns a failed compress into an exception.
      FileOutputStream(file).use { stream ->
        check(baked.compress(Bitmap.CompressFormat.JPEG, 70, stream)) { "JPEG failed" }
      }
      return Uri.fromFile(file).toString()
    } finally {
      // createBitmap can return the source bitmap itself, so baked is recycled only when it is a
      // separate object.
      if (baked !== decoded) baked.recycle()
      decoded.recycle()
    }
  }

  fun clear(context: Context) {
    // Deletes every saved copy, so URIs returned earlier stop pointing at a file.
    folder(context).deleteRecursively()
  }
}
