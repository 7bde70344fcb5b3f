/*
 * Tests the scan module's native views in a Robolectric activity through Bridge. These cover the
 * paste button's props, size, click events and drawn look, the meal and heart-rate cameras against
 * shadow camera devices, and a CameraSession whose overlapping starts fail for lack of permission.
 * Each camera test first denies CAMERA to see the error event, then grants it in cameras(). It
 * then waits on CameraX state through Bridge.until, since binding finishes on later looper turns.
 */
package ca.velnerix.scan

import android.Manifest.permission.CAMERA
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Size
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import ca.velnerix.host.Bridge
import com.google.android.material.button.MaterialButton
import expo.modules.kotlin.Rejection
import io.mockk.every
import io.mockk.mockk
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanViewsTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Bodies of the events that view v sent under name, matched by identity and kept in the order
   * sent.
   */
  private fun Bridge.sent(v: View, name: String) = synchronized(events) { events.filter { it.first === v && it.second == name }.map { it.third } }

  /** A back camera with a flash and a front one, as ShadowCameraManager devices; CameraX set up as camera-camera2's manifest entry does. */
  private fun cameras(): ProcessCameraProvider {
    // Camera 0 faces back and camera 1 faces front; both report a flash unit.
    for ((id, facing) in listOf("0" to CC.LENS_FACING_BACK, "1" to CC.LENS_FACING_FRONT)) {
      val c = ShadowCameraCharacteristics.newCameraCharacteristics()
      shadowOf(c).apply {
        set(CC.LENS_FACING, facing)
        set(CC.FLASH_INFO_AVAILABLE, true)
        set(CC.SENSOR_ORIENTATION, 90)
        set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
          for (f in 33..35) for (s in listOf(Size(1600, 1200), Size(640, 480), Size(320, 240))) addOutputSize(f, s)
        }.build())
      }
      shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, c)
    }
    shadowOf(app).grantPermissions(CAMERA)
    // A second configureInstance in the same process throws, and that failure is ignored.
    runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
    return ProcessCameraProvider.getInstance(app).get()
  }

  private fun ProcessCameraProvider.info(s: CameraSelector) = s.filter(availableCameraInfos).single()

  @Test fun pasteButton() {
    val b = Bridge()
    val v = b.view("VelneRixScan", "PasteButtonView")
    val button = (v as ViewGroup).getChildAt(0) as MaterialButton
    b.host.setProp(v, "color", 0xFF2E7D32.toDouble())
    b.host.setProp(v, "textColor", "#ffffff")
    // A null color leaves the earlier tint in place, since the assertion expects the set colour
    // after it.
    b.host.setProp(v, "color", null)
    assertEquals(listOf(0xFF2E7D32.toInt(), Color.WHITE, Color.WHITE),
      listOf(button.backgroundTintList!!.defaultColor, button.currentTextColor, button.iconTint!!.defaultColor))
    v.measure(MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(48, MeasureSpec.EXACTLY))
    v.layout(0, 0, 240, 48)
    // The corner radius is half the 48 px height, so the ends are fully rounded.
    assertEquals(listOf(240, 48, 24), listOf(button.width, button.height, button.cornerRadius))
    val clip = app.getSystemService(ClipboardManager::class.java)!!
    clip.setPrimaryClip(ClipData.newPlainText("", "2 eggs")); button.performClick()
    // With the clipboard cleared, a click still sends onPaste, with empty text.
    clip.clearPrimaryClip(); button.performClick()
    assertEquals(listOf(mapOf("text" to "2 eggs"), mapOf("text" to "")), b.sent(v, "onPaste"))
    val bmp = Bitmap.createBitmap(240, 48, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    val png = File(System.getProperty("java.io.tmpdir"), "velnerix-paste-button.png")
    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The first mark is the clipboard icon, a solid block about 9 x 14 px; tesseract reads the word after it.
    val ink = (0 until 240).map { x -> (0 until 48).count { y -> Color.red(bmp.getPixel(x, y)) > 200 } }
    val icon = ink.dropWhile { it == 0 }.takeWhile { it > 0 }
    assertTrue("$ink", icon.size in 7..10 && icon.all { it >= 12 })
    // Needs the tesseract command on the path; psm 7 reads the image as a single line of text.
    val ocr = ProcessBuilder("tesseract", png.path, "-", "--psm", "7").start().inputStream.reader().readText()
    assertTrue(ocr, "Paste" in ocr)
  }

  @Test fun mealCamera() {
    shadowOf(app).denyPermissions(CAMERA)
    val b = Bridge()
    val v = b.view("VelneRixScan", "MealCameraView")
    // With CAMERA denied, the view reports this message, and takePhoto rejects as not ready.
    assertEquals(mapOf("message" to "Allow camera access for VelneRix in Settings to photograph meals."), b.until { b.sent(v, "onCameraError").firstOrNull() })
    assertEquals(Rejection("E_CAMERA_NOT_READY", "The camera isn’t ready yet. Try again in a moment."), b.callView(v, "takePhoto"))
    val provider = cameras()
    // Replacing and restoring the content view attaches the view again after the grant; the next
    // lines wait for the capture and the open back camera.
    b.activity.setContentView(View(app)); b.activity.setContentView(v)
    // Preview and ImageCapture bind to the back camera; no frames or JPEGs flow under Robolectric, so the shot is the test's.
    val capture = MealCameraView::class.java.getDeclaredField("capture").apply { isAccessible = true }
    assertTrue(b.until { capture.get(v) } is ImageCapture)
    assertEquals(CameraState.Type.OPEN, b.until { provider.info(CameraSelector.DEFAULT_BACK_CAMERA).cameraState.value?.type?.takeIf { it == CameraState.Type.OPEN } })
    // The mock writes a 2048 × 1536 JPEG to the requested file and reports it saved.
    capture.set(v, mockk<ImageCapture> {
      every { takePicture(any<ImageCapture.OutputFileOptions>(), any(), any<ImageCapture.OnImageSavedCallback>()) } answers {
        val file = firstArg<ImageCapture.OutputFileOptions>().file!!
        file.outputStream().use { Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        thirdArg<ImageCapture.OnImageSavedCallback>().onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file)))
      }
    })
    val saved = File(Uri.parse(b.callView(v, "takePhoto") as String).path!!)
    // The returned photo is 1024 × 768, half of the shot on each side, and the meal-shots cache
    // folder is left empty.
    assertEquals(listOf(1024, 768), saved.inputStream().use { BitmapFactory.decodeStream(it) }.let { listOf(it.width, it.height) })
    assertEquals(0, File(app.cacheDir, "meal-shots").list()!!.size)
  }

  @Test fun heartRateCamera() {
    shadowOf(app).denyPermissions(CAMERA)
    val b = Bridge()
    val v = b.view("VelneRixScan", "HeartRateCameraView") as HeartRateCameraView
    assertEquals(mapOf("message" to "Allow camera access for VelneRix in Settings to measure your heart rate."), b.until { b.sent(v, "onCameraError").firstOrNull() })
    // Only "back" is kept; "side" and null both become "front".
    assertEquals(listOf("back", "front", "front"), listOf("back", "side", null).map { b.host.setProp(v, "mode", it); v.mode })
    val provider = cameras()
    val back = provider.info(CameraSelector.DEFAULT_BACK_CAMERA)
    val front = provider.info(CameraSelector.DEFAULT_FRONT_CAMERA)
    fun open(i: androidx.camera.core.CameraInfo) = i.cameraState.value?.type == CameraState.Type.OPEN
    b.host.setProp(v, "mode", "back")
    // Back mode opens the back camera with the torch on.
    b.until { (open(back) && back.torchState.value == TorchState.ON).takeIf { it } }
    b.host.setProp(v, "mode", null)
    // Clearing the mode moves to the front camera and closes the back one.
    b.until { (open(front) && !open(back)).takeIf { it } }
    // sample is fed directly: 240 samples at 30 a second are 8 s of a 1.2 Hz wave, so the last
    // reading should be 72 bpm.
    for (i in 0 until 240) v.sample(i / 30.0, 120 + 4 * sin(2 * PI * 1.2 * i / 30))
    // One onPulse is sent per sample, whether or not a reading was ready.
    assertEquals(240, b.sent(v, "onPulse").size)
    val reading = b.sent(v, "onReading").last() as Map<*, *>
    assertEquals(72.0, reading["bpm"] as Double, 1.0)
    assertTrue((reading["quality"] as Double) > 0.8)
  }

  @Test fun scanViewAndStaleCameraStarts() {
    val b = Bridge()
    val v = b.view("VelneRixScan", "VelneRixScanView")
    assertTrue(v is VelneRixScanView && v.isAttachedToWindow && v.width > 0 && v.height > 0)
    shadowOf(app).denyPermissions(CAMERA)
    val failed = mutableListOf<String>()
    val session = CameraSession(v, b.host)
    fun start(tag: String) = session.start(CameraSelector.DEFAULT_BACK_CAMERA, tag, { emptyList() }, {}, { failed += it })
    // Both starts are made before the looper runs; only the later one reports its failure.
    start("first"); start("second")
    shadowOf(android.os.Looper.getMainLooper()).idle()
    // A start followed at once by stop reports nothing, so failed holds only "second".
    start("stopped"); session.stop()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals(listOf("second"), failed)
  }
}
