package ca.velnerix.scan

import android.content.Context
import android.graphics.Color

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

/** The heart-rate preview: a fingertip over the lens, read from each frame's brightness. */
class HeartRateCameraView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onPulse by MapEventDispatcher()
  private val onReading by MapEventDispatcher()
  private val onCameraError by MapEventDispatcher()
  override val shouldUseAndroidLayout = true

  /** "front" or "back" (back camera with the torch on), set through HeartRateCameraModeSetter. */
  var mode = "front"

  private val preview = PreviewView(context).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FILL_CENTER
  }
  private val session = CameraSession(this, appContext)
  private val estimator = HeartRateEstimator()

  init {
    setBackgroundColor(Color.BLACK)
    addView(preview)
  }

  fun updateMode(value: String?) {
    HeartRateCameraModeSetter(this, value)
    // A running camera restarts with the new one.
    if (isAttachedToWindow) start()
  }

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
    super.onDetachedFromWindow()
  }

  private fun start() {
    estimator.reset()
    val back = mode == "back"
    session.start(
      if (back) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA,
      "Allow camera access for VelneRix in Settings to measure your heart rate.",
      {
        val camPreview = Preview.Builder().build()
        camPreview.setSurfaceProvider(preview.surfaceProvider)
        val analysis = ImageAnalysis.Builder()
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build()
        // Frames arrive on the main thread, where the estimator and the events live.
        analysis.setAnalyzer(ContextCompat.getMainExecutor(context)) { frame -> frame.use { analyze(it) } }
        listOf(camPreview, analysis)
      },
      { camera -> if (back) camera.cameraControl.enableTorch(true) },
      { message -> onCameraError(mapOf("message" to message)) }
    )
  }

  /** The mean brightness of a frame's luma plane, at the frame's time in seconds. */
  internal fun analyze(frame: ImageProxy) {
    val plane = frame.planes[0]
    val buffer = plane.buffer
    var sum = 0L
    for (y in 0 until frame.height) {
      for (x in 0 until frame.width) sum += buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
    }
    sample(frame.imageInfo.timestamp / 1e9, sum.toDouble() / (frame.width * frame.height))
  }

  /** One brightness sample: a pulse event each time, a reading when the estimator has one. */
  internal fun sample(seconds: Double, brightness: Double) {
    estimator.add(seconds, brightness)
    onPulse(mapOf("value" to estimator.pulse))
    estimator.estimate()?.let { onReading(mapOf("bpm" to it.bpm, "quality" to it.quality)) }
  }
}
