/*
 * Exposes label and food scanning, dictation, clipboard copy, meal photos and received scan files
 * to JavaScript as an Expo module, along with four native views. Activity-result launchers are
 * registered once in RegisterActivityContracts and later awaited by the coroutine functions. Most
 * other calls hand the React context to a helper object. The context getter throws when that
 * context is gone, while the availability constants report false instead.
 */
package ca.velnerix.scan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class VelneRixScanModule : Module() {
  // Launchers for the activity contracts, filled in by RegisterActivityContracts.
  internal lateinit var camera: AppContextActivityResultLauncher<LabelPhoto, Boolean>
  internal lateinit var library: AppContextActivityResultLauncher<MealLibrary, List<Uri>>
  internal lateinit var speech: AppContextActivityResultLauncher<SpeechPrompt, SpeechHeard>
  /**
   * Unlike the launchers above, this one is nullable, so pickScanFile's inner requireNotNull
   * throws if the contracts were never registered.
   */
  private var scanFile: AppContextActivityResultLauncher<ScanFileRequest, Uri?>? = null

  override fun definition() = ModuleDefinition {
    Name("VelneRixScan")

    // One launcher per contract, registered with the host activity.
    RegisterActivityContracts {
      camera = registerForActivityResult(LabelCamera())
      library = registerForActivityResult(MealLibraryPicker())
      speech = registerForActivityResult(SpeechDialog())
      scanFile = registerForActivityResult(ScanFilePicker())
    }

    Function("takePendingAction") { Share.takePending() }

    Function("setTranslations") { labels: Map<String, String> -> ScanText.catalog = labels }

    AsyncFunction("scanNutritionLabel") Coroutine {
      scanLabel()
    }

    AsyncFunction("scanFood") Coroutine {
      scanFood()
    }

    // Runs on the main queue; "VelneRix" is only the clip's label, and the copied text is the
    // value.
    AsyncFunction("copyText") { value: String ->
      context.getSystemService(ClipboardManager::class.java)!!
        .setPrimaryClip(ClipData.newPlainText("VelneRix", value))
    }.runOnQueue(Queues.MAIN)

    // Either the system camera or the in-app back camera can take meal photos.
    Constant("mealCameraAvailable") {
      // True if either the system camera route or an in-app back camera exists; with no React
      // context every such constant is false rather than throwing.
      appContext.reactContext?.let { MealPhotoPicker.cameraAvailable(it) || CameraAccess.back(it) } ?: false
    }

    // Narrower than mealCameraAvailable: true only for the in-app back camera, so a device with
    // just the system camera route reports false here.
    Constant("mealCameraInApp") {
      appContext.reactContext?.let { CameraAccess.back(it) } ?: false
    }

    // Heart rate is read through the front camera.
    Constant("heartRateCameraAvailable") {
      appContext.reactContext?.let { CameraAccess.front(it) } ?: false
    }

    AsyncFunction("pickMealPhotos") Coroutine { camera: Boolean ->
      pickMealPhoto(camera)
    }

    AsyncFunction("clearMealPhotos") {
      MealPhotoPicker.clear(context)
    }

    Events("onDictation")

    Constant("dictationAvailable") {
      appContext.reactContext?.let { Dictation.available(it) } ?: false
    }

    // The result reaches JavaScript through the onDictation event, not the return value: success
    // sends value with a null error, and a LabelScanException sends a null value with its message.
    // Any other exception escapes to the promise and sends no event.
    AsyncFunction("startDictation") Coroutine { locale: String ->
      val (value, error) = try {
        listenDictation(locale) to null
      } catch (e: LabelScanException) {
        null to e.message
      }
      sendEvent("onDictation", mapOf("value" to value, "error" to error))
    }

    AsyncFunction("stopDictation") {
      Dictation.stop()
    }

    AsyncFunction("pickScanFile") Coroutine {
      // A null Uri from the picker rejects the call with the message "scanner-cancelled", so only
      // a picked file reaches ScanFiles.keep.
      val uri = requireNotNull(requireNotNull(scanFile).launch(ScanFileRequest())) { "scanner-cancelled" }
      ScanFiles.keep(context, uri)
    }

    // Uri.parse does not validate its input, so a malformed string is passed on to
    // ScanFiles.import as a Uri.
    AsyncFunction("importScanFile") { uri: String, owner: String ->
      ScanFiles.import(context, Uri.parse(uri), owner)
    }

    AsyncFunction("importClaimedScan") { url: String, token: String, owner: String ->
      ScanFiles.importClaimed(context, url, token, owner)
    }

    AsyncFunction("listReceivedScans") { owner: String ->
      ScanFiles.list(context, owner)
    }

    AsyncFunction("readReceivedScan") { owner: String, id: String ->
      ScanFiles.model(context, owner, id)
    }

    AsyncFunction("removeReceivedScan") { owner: String, id: String ->
      ScanFiles.remove(context, owner, id)
    }

    View(VelneRixScanView::class) {
      UseCSSProps()
    }

    View(PasteButtonView::class) {
      UseCSSProps()
      Events("onPaste")
      Prop("color") { view: PasteButtonView, color: Color? -> PasteButtonColorSetter(view, color) }
      Prop("textColor") { view: PasteButtonView, color: Color? -> PasteButtonTextColorSetter(view, color) }
    }

    View(MealCameraView::class) {
      UseCSSProps()
      Events("onCameraError")
      // The view receives the promise itself and must resolve or reject it.
      AsyncFunction("takePhoto") { view: MealCameraView, promise: Promise ->
        view.takePhoto(promise)
      }
    }

    View(HeartRateCameraView::class) {
      UseCSSProps()
      Events("onPulse", "onReading", "onCameraError")
      Prop("mode") { view: HeartRateCameraView, mode: String? -> view.updateMode(mode) }
    }
  }

  /**
   * Throws ReactContextLost instead of returning null, so functions that use it reject once the
   * React context is gone.
   */
  internal val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()
}
