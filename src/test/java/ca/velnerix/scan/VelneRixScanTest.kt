/*
 * Robolectric tests that drive the VelneRixScan module through a Bridge. They use call, which
 * returns a result or a Rejection at once, or start, whose pending Bridge.Call is settled by
 * answering the launched activity and then awaiting it. Helpers play the outside apps: a camera
 * app writes a JPEG to the capture URI, the package manager is told which actions resolve, and
 * GmsBarcodeScanning is primed with the next code and format.
 */
package ca.velnerix.scan

import android.Manifest.permission.CAMERA
import android.app.Activity.*
import android.content.*
import android.content.pm.*
import android.content.pm.PackageManager.*
import android.graphics.*
import android.graphics.Bitmap.CompressFormat.*
import android.media.ExifInterface
import android.media.ExifInterface.*
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent.*
import ca.velnerix.host.Bridge
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.text.*
import expo.modules.kotlin.Rejection
import io.mockk.*
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VelneRixScanTest {
  private val app = RuntimeEnvironment.getApplication()
  private val pm = shadowOf(app.packageManager)
  private val b by lazy { Bridge() }
  /**
   * Result the module returns when the user backs out or nothing usable was read.
   */
  private val cancelled = mapOf("cancelled" to true)
  private fun call(f: String, vararg a: Any?) = b.call("VelneRixScan.$f", *a)
  private fun start(f: String, vararg a: Any?) = b.start("VelneRixScan.$f", *a)
  /**
   * Casts the result, so a call that resolves instead of rejecting fails the test with a
   * ClassCastException.
   */
  private fun code(f: String, vararg a: Any?) = (call(f, *a) as Rejection).code
  /**
   * Answers the activity the module launched with this result code and data, then blocks on the
   * call's result.
   */
  private fun after(c: Bridge.Call, code: Int, data: Intent? = null) = b.answer(code, data).let { b.await(c) }
  private fun uris(r: Any?) = ((r as Map<*, *>)["uris"] as List<*>).map { File(Uri.parse(it as String).path!!) }
  private fun handles(action: String) = pm.addResolveInfoForIntent(Intent(action),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "o"; name = "o.A" } })
  private fun image(w: Int, h: Int, draw: Canvas.() -> Unit = {}) =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE); Canvas(this).draw() }
  private fun Bitmap.save(n: String, format: Bitmap.CompressFormat = JPEG) = File(app.cacheDir, n).also { f -> f.outputStream().use { compress(format, 90, it) } }
  private fun opened() = b.until { shadowOf(b.activity).peekNextStartedActivityForResult() }.intent
  /**
   * Must follow start: it waits for the capture Intent, then writes the photo into that Intent's
   * EXTRA_OUTPUT URI.
   */
  private fun shoot(photo: Bitmap) = app.contentResolver.openOutputStream(opened().getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!
    .use { photo.compress(JPEG, 90, it) } // the camera app
  /**
   * Primes the scanner with each value and format in turn and calls scanFood once per pair,
   * keeping the results in order.
   */
  private fun scans(vararg s: Pair<String, Int>) = s.map { (v, f) -> GmsBarcodeScanning.show(v, f); call("scanFood") }
  private fun bar(d: String) = mapOf("barcode" to d)
  private fun constant(n: String) = b.host.constant("VelneRixScan", n)


  @Test fun scanNutritionLabel() {
    shadowOf(app).grantPermissions(CAMERA)
    val lines = listOf("Calories 250", "Total Fat 8g", "Sodium 300 mg")
    // Three 56 px lines are drawn at y 100, 210 and 320, so OCR must give them back top to bottom.
    val scan = start("scanNutritionLabel").also { shoot(image(900, 400) { lines.forEachIndexed { i, s -> drawText(s, 40f, 100f + 110 * i, Paint().apply { textSize = 56f }) } }) }
    assertEquals(mapOf("lines" to lines), after(scan, RESULT_OK))
    // The captured photo is deleted once its text has been read.
    assertEquals(0, File(app.cacheDir, "label-scans").list()!!.size)
    assertEquals(cancelled, after(start("scanNutritionLabel"), RESULT_CANCELED))
    // With activity checks on and no capture handler registered, the launch cannot resolve, which
    // gives E_UNSUPPORTED.
    shadowOf(app).checkActivities(true)
    assertEquals("E_UNSUPPORTED", code("scanNutritionLabel"))
    shadowOf(app).denyPermissions(CAMERA)
    assertEquals("E_CAMERA_DENIED", code("scanNutritionLabel"))
  }

  @Test fun scanFood() {
    // A 12-digit UPC-A gains a leading 0 to make 13 digits, EAN-8 stays at 8, and a 5-digit value
    // tagged EAN-13 is dropped and reported as cancelled.
    assertEquals(listOf(bar("0036000291452"), bar("96385074"), cancelled),
      scans("036000291452" to Barcode.FORMAT_UPC_A, "96385074" to Barcode.FORMAT_EAN_8, "12345" to Barcode.FORMAT_EAN_13))
    GmsBarcodeScanning.showNothing()
    assertEquals(cancelled, call("scanFood"))
    GmsBarcodeScanning.failCamera()
    assertEquals("E_CAMERA", code("scanFood"))
  }

  @Test fun foodDigitRules() {
    // Spaces and dashes are stripped before the UPC-A padding, so "0 36000-29145 2" becomes
    // 0036000291452. The same 12 digits tagged EAN-13 are not padded. ITF passes at 14 digits and
    // is refused at 15.
    assertEquals(listOf(bar("0036000291452"), bar("036000291452"), bar("10012345678902"), cancelled),
      scans("0 36000-29145 2" to Barcode.FORMAT_UPC_A, "036000291452" to Barcode.FORMAT_EAN_13, "10012345678902" to Barcode.FORMAT_ITF, "100123456789023" to Barcode.FORMAT_ITF))
  }

  @Test fun pickMealPhotos() {
    // Red left half: turned 90° clockwise, it is on top.
    val big = image(2400, 1600) { drawRect(0f, 0f, 1200f, 1600f, Paint().apply { color = Color.RED }) }.save("big.jpg")
    ExifInterface(big.path).run { setAttribute(TAG_ORIENTATION, "$ORIENTATION_ROTATE_90"); saveAttributes() }
    val picked = Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(big)).apply { addItem(ClipData.Item(Uri.fromFile(image(100, 50).save("s.png", PNG)))) } }
    val saved = uris(after(start("pickMealPhotos", false), RESULT_OK, picked))
    // Both copies land in meal-photos re-encoded as JPEG, the PNG included.
    assertEquals(List(2) { File(app.cacheDir, "meal-photos") to 0xD8.toByte() }, saved.map { it.parentFile to it.readBytes()[1] }) // JPEG
    val out = saved.map { BitmapFactory.decodeFile(it.path) }
    // The turned 1600×2400 image is scaled so its long side is 1024: 1600 × 1024 / 2400 = 682.7,
    // rounded to 683. The 100×50 PNG is not enlarged.
    assertEquals(listOf(683 to 1024, 100 to 50), out.map { it.width to it.height })
    // Red pixels have almost no green. y 100 is in the red top half of the 1024-high image, and y
    // 900 is white.
    assertEquals(listOf(true, false), listOf(100, 900).map { Color.green(out[0].getPixel(300, it)) < 50 })
    assertEquals(cancelled, after(start("pickMealPhotos", false), RESULT_OK, Intent()))
    shadowOf(app).grantPermissions(CAMERA)
    pm.setSystemFeature(FEATURE_CAMERA_ANY, true)
    handles(MediaStore.ACTION_IMAGE_CAPTURE)
    assertEquals(1, uris(after(start("pickMealPhotos", true).also { shoot(image(640, 480)) }, RESULT_OK)).size)
    call("clearMealPhotos")
    assertEquals(null, File(app.cacheDir, "meal-photos").list())
    pm.setSystemFeature(FEATURE_CAMERA_ANY, false)
    assertEquals("E_NO_CAMERA", code("pickMealPhotos", true))
  }

  @Test fun dictation() {
    assertEquals(false, constant("dictationAvailable"))
    handles(ACTION_RECOGNIZE_SPEECH)
    assertEquals(true, constant("dictationAvailable"))
    // Starts dictation and answers with the given code and transcripts. It then takes and clears
    // the events emitted since, under the lock on b.events.
    fun listen(result: Int, vararg h: String) = after(start("startDictation", "en-CA"), result, Intent().putStringArrayListExtra(EXTRA_RESULTS, arrayListOf(*h)))
      .let { synchronized(b.events) { b.events.toList().also { b.events.clear() } } }
    assertEquals(listOf(Triple("VelneRixScan", "onDictation", mapOf("value" to "two eggs and toast", "error" to null))), listen(RESULT_OK, "  two eggs and toast "))
    assertEquals(mapOf("value" to null, "error" to "Voice input isn’t available right now. Type what you ate instead."), listen(RESULT_NETWORK_ERROR).single().third)
    // Stopping after the recognizer has opened settles the call without emitting any event.
    b.await(start("startDictation", "en-CA").also { opened(); call("stopDictation") })
    assertEquals(0, synchronized(b.events) { b.events.size })
  }

  @Test fun setTranslations() {
    handles(ACTION_RECOGNIZE_SPEECH)
    val (say, fr) = "Say what you ate" to "Dites ce que vous avez mangé"
    // The prompt is read from the launched Intent's EXTRA_PROMPT. A matching translation is used;
    // an empty translation or an empty key falls back to the English text.
    assertEquals(listOf(fr, say, say), listOf(say to fr, say to "", "" to "").map {
      call("setTranslations", mapOf(it))
      start("startDictation", "fr-CA").let { l -> b.answer(RESULT_CANCELED).getStringExtra(EXTRA_PROMPT).also { b.await(l) } }
    })
  }

  @Test fun copyText() {
    call("copyText", "1 cup oats")
    assertEquals("1 cup oats", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
  }

  @Test fun cameraConstants() {
    val names = listOf("mealCameraAvailable", "mealCameraInApp", "heartRateCameraAvailable")
    fun cameras(back: Boolean, front: Boolean) =
      pm.run { setSystemFeature(FEATURE_CAMERA, back); setSystemFeature(FEATURE_CAMERA_FRONT, front); names.map(::constant) }
    // A back camera alone enables meal photos, in the app too, but not the heart-rate camera. A
    // front camera alone does the reverse.
    assertEquals(listOf(true, true, false), cameras(true, false))
    assertEquals(listOf(false, false, true), cameras(false, true))
    // Once the package requests no permissions, all three read false even with both cameras.
    pm.getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf()
    assertEquals(List(3) { false }, cameras(true, true))
    // A module whose app context has no React context reports false for every camera constant.
    // Each constant is a function run on read.
    val lost = VelneRixScanModule().apply { appContext = mockk { every { reactContext } returns null } }.definition()
    assertEquals(List(3) { false }, names.map { lost.constants.getValue(it)() })
  }

  @Test fun labelRows() {
    val photo = image(9, 9).save("p.png", PNG)
    fun line(t: String, x: Int, y: Int, h: Int = 20) = Text.Line(t, Rect(x, y, x + 50, y + h))
    fun read(vararg lines: Text.Line): List<String> {
      every { TextRecognition.getClient(any()) } returns mockk(relaxed = true) {
        every { process(any()) } returns Tasks.forResult(Text(listOf(Text.TextBlock(lines.toList()))))
      }
      // LabelScanner.read runs on another thread, and b.until polls until the future holds its
      // rows.
      val read = CompletableFuture.supplyAsync { runBlocking { LabelScanner.read(photo) } }
      return b.until { read.getNow(null) }
    }
    // The static mock is undone in finally so it cannot leak into other tests. Within a row, lines
    // run left to right, and a line with no box, like n, is left out.
    mockkStatic(TextRecognition::class)
    try {
      // Ledge 10: centres 100, 108, 115 make two rows (a row keeps its first centre)
      assertEquals(listOf("a b", "c"), read(line("b", 200, 98), line("c", 0, 105), line("a", 0, 90), Text.Line("n", null)))
      // Heights 10, 40, 40: the median (ledge 20), not the mean, joins centres 5 and 23
      assertEquals(listOf("y x", "z"), read(line("x", 100, 0, 10), line("y", 0, 3, 40), line("z", 0, 50, 40)))
    } finally {
      unmockkStatic(TextRecognition::class)
    }
  }

  @Test fun speechResults() {
    fun heard(code: Int, vararg r: String) =
      SpeechDialog().parseResult(SpeechPrompt("en", ""), code, Intent().putStringArrayListExtra(EXTRA_RESULTS, arrayListOf(*r))).run { text to failed }
    assertEquals(List(4) { null to true }, (RESULT_CLIENT_ERROR..RESULT_AUDIO_ERROR).map { heard(it) })
    // Cancelled and no match are not failures and give no text even with transcripts. OK skips a
    // blank transcript and takes toast.
    assertEquals(listOf(null, null, "toast").map { it to false }, listOf(heard(RESULT_CANCELED, "eggs"), heard(RESULT_NO_MATCH, "eggs"), heard(RESULT_OK, " ", "toast")))
  }
}
