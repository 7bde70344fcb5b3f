/*
 * Binds CameraX use cases to the current activity once camera permission is granted, then reports
 * the bound Camera or a translated error. start first calls stop, then takes a new generation
 * number. Both asynchronous callbacks return early unless that number is still current and the
 * view is attached, so a superseded or detached start never binds.
 */
package ca.velnerix.scan

import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.AppContext

internal class CameraSession(
  private val view: View,
  private val appContext: AppContext,
) {
  private var provider: ProcessCameraProvider? = null
  /**
   * Raised by every start and stop; a callback holding an older value does nothing.
   */
  private var generation = 0
  private var bound = emptyList<androidx.camera.core.UseCase>()

  fun start(
    selector: CameraSelector,
    deniedMessage: String,
    build: (CameraInfo) -> List<androidx.camera.core.UseCase>,
    ready: (Camera) -> Unit,
    failed: (String) -> Unit,
  ) {
    stop()
    val current = ++generation
    fun isCurrent() = current == generation && view.isAttachedToWindow
    CameraAccess.request(appContext.permissions) { granted ->
      if (!isCurrent()) return@request
      if (!granted) {
        failed(ScanText.t(deniedMessage))
        return@request
      }
      val owner = appContext.currentActivity as? LifecycleOwner
      if (owner == null) {
        failed(ScanText.t("The camera couldn’t start. Please try again."))
        return@request
      }
      val future = ProcessCameraProvider.getInstance(view.context)
      future.addListener({
        if (!isCurrent()) return@addListener
        try {
          val cameraProvider = future.get()
          provider = cameraProvider
          // Takes the first camera the selector accepts; with none, error throws and the catch
          // below reports the generic failure.
          val camera = selector.filter(cameraProvider.availableCameraInfos).firstOrNull()
            ?: error("No camera")
          val useCases = build(camera)
          val bound = cameraProvider.bindToLifecycle(owner, selector, *useCases.toTypedArray())
          // Only these use cases are kept, so stop unbinds just them.
          this.bound = useCases
          ready(bound)
        } catch (_: Exception) {
          failed(ScanText.t("The camera couldn’t start. Please try again."))
        }
      }, ContextCompat.getMainExecutor(view.context))
    }
  }

  fun stop() {
    generation += 1
    // A failed unbind is ignored, so the list is still cleared.
    if (bound.isNotEmpty()) runCatching { provider?.unbind(*bound.toTypedArray()) }
    bound = emptyList()
  }
}
