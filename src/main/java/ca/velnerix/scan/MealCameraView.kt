/*
 * Shows a back-camera preview that fills the view and takes JPEG stills on request. Attaching to a
 * window starts a CameraSession with a Preview and an ImageCapture, and detaching stops it and
 * clears the capture. takePhoto moves to the main thread, shoots into a temp cache file, and
 * resolves the promise with MealPhotoPicker.save's result for that file. Failures reject with
 * E_CAMERA_NOT_READY, E_SAVE or E_CAPTURE, and session errors are emitted as the onCameraError
 * event with a message field.
 */
package ca.velnerix.scan

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.view.PreviewView

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/** The meal-estimate live preview. */
class MealCameraView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onCameraError by MapEventDispatcher()
  override val shouldUseAndroidLayout = true

  /**
   * COMPATIBLE mode renders through a TextureView, and FILL_CENTER crops the stream to fill the
   * view without letterboxing.
   */
  private val preview = PreviewView(context).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FILL_CENTER
  }
  private val main = Handler(Looper.getMainLooper())
  private val session = CameraSession(this, appContext)
  /**
   * Null whenever no bound camera is available; shoot rejects every request while it is null.
   */
  private var capture: ImageCapture? = null

  init {
    setBackgroundColor(Color.BLACK)
    addView(preview)
  }

  /**
   * The preview is measured exactly to this view's size and laid out at the origin, so it always
   * covers the whole view.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    preview.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
    preview.layout(0, 0, r - l, b - t)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    start()
  }

  override fun onDetachedFromWindow() {
    session.stop()
    capture = null
    super.onDetachedFromWindow()
  }

  /**
   * Clearing capture first means a restart cannot reuse an ImageCapture from an earlier session.
   */
  private fun start() {
    capture = null
    // Held until the session reports the camera bound.
    var pending: ImageCapture? = null
    session.start(
      CameraSelector.DEFAULT_BACK_CAMERA,
      "Allow camera access for VelneRix in Settings to photograph meals.",
      {
        val camPreview = Preview.Builder().build()
        camPreview.setSurfaceProvider(preview.surfaceProvider)
        // Asks for about 1600x1200 at 4:3, falling back to the closest larger size and then
        // smaller; rotation comes from the display, or ROTATION_0 when the view has none.
        val imageCapture = ImageCapture.Builder()
          .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
          .setResolutionSelector(
            ResolutionSelector.Builder()
              .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
              .setResolutionStrategy(
                ResolutionStrategy(Size(1600, 1200), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
              )
              .build()
          )
          .setTargetRotation(display?.rotation ?: android.view.Surface.ROTATION_0)
          .build()
        pending = imageCapture
        listOf(camPreview, imageCapture)
      },
      { capture = pending },
      { message -> main.post { onCameraError(mapOf("message" to message)) } }
    )
  }

  /**
   * Posting to the main looper keeps reads of capture on the same thread as attach and detach.
   */
  fun takePhoto(promise: Promise) {
    main.post { shoot(promise) }
  }

  private fun shoot(promise: Promise) {
    val camera = capture ?: return promise.reject(
      "E_CAMERA_NOT_READY",
      ScanText.t("The camera isn’t ready yet. Try again in a moment."),
      null
    )
    // Each shot gets a unique temp file under cache/meal-shots; if the directory or file cannot be
    // made, the promise is rejected before the camera is touched.
    val temp = try {
      File(context.cacheDir, "meal-shots").also { it.mkdirs() }.let { File.createTempFile("shot", ".jpg", it) }
    } catch (e: Exception) {
      return promise.reject("E_SAVE", ScanText.t("The photos couldn’t be prepared. Please try again."), e)
    }
    val appContext = context.applicationContext
    // Save callbacks run on the IO dispatcher, so MealPhotoPicker.save works off the main thread
    // and receives the application context.
    camera.takePicture(
      ImageCapture.OutputFileOptions.Builder(temp).build(),
      Dispatchers.IO.asExecutor(),
      object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
          // The temp file is deleted in finally, whether save succeeds or throws.
          try {
            promise.resolve(MealPhotoPicker.save(appContext, Uri.fromFile(temp)))
          } catch (e: Exception) {
            promise.reject("E_SAVE", ScanText.t("The photos couldn’t be prepared. Please try again."), e)
          } finally {
            temp.delete()
          }
        }
        override fun onError(error: ImageCaptureException) {
          temp.delete()
          promise.reject("E_CAPTURE", ScanText.t("That photo didn’t come out. Please try again."), error)
        }
      }
    )
  }
}
