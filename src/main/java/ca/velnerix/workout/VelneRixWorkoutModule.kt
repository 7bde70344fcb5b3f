/*
 * Exposes a workout-tracking native module to JavaScript under the name VelneRixWorkout,
 * forwarding each call to process-wide helpers such as WorkoutRecorder, HeartRateStrap,
 * HikeAltimeter and the sound objects. OnCreate must run before anything else, because it gives
 * every helper the application context and connects the strap callbacks. Strap discovery and state
 * changes then reach JavaScript as events, and heart-rate readings go straight into
 * WorkoutRecorder. Almost every function is pinned to the main queue, so calls into these helpers
 * run on one thread. The health-permission launcher is created when the activity contracts are
 * registered and is later passed to authorize.
 */
package ca.velnerix.workout

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class VelneRixWorkoutModule : Module() {
  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("VelneRixWorkout")
    Events("onStrapFound", "onStrapChange")

    // The context property gives the application context. It throws ReactContextLost when the
    // React context, or its application context, is null.
    OnCreate {
      val ctx = context
      WorkoutRecorder.init(ctx)
      WorkoutSoundPlayer.init(ctx)
      WorkoutSoundRecorder.init(ctx)
      RecordedSoundLibrary.init(ctx)
      HikeAltimeter.init(ctx)
      HeartRateStrap.init(ctx)
      // Found and change payloads are forwarded unchanged as the two declared events. Readings
      // skip JavaScript and go to WorkoutRecorder with their bpm and timestamp.
      HeartRateStrap.onFound = { sendEvent("onStrapFound", it) }
      HeartRateStrap.onChange = { sendEvent("onStrapChange", it) }
      HeartRateStrap.onReading = { bpm, at -> WorkoutRecorder.ingestStrap(bpm, at) }
    }

    RegisterActivityContracts {
      // The launcher is kept in the nullable healthLauncher field and stays null until this
      // registration runs. authorize passes on whatever value is there at call time.
      healthLauncher = registerForActivityResult(HealthPermissionContract())
    }

    // Visibility changes of the activity are passed to WorkoutRecorder in both directions.
    OnActivityEntersForeground { WorkoutRecorder.onForeground() }
    OnActivityEntersBackground { WorkoutRecorder.onBackground() }

    Function("isAvailable") { WorkoutRecorder.isAvailable() }

    // --- Bluetooth heart-rate strap ---

    Function("strapAvailable") {
      // A synchronous check of whether the device declares Bluetooth LE support. It does not look
      // at runtime permission or whether Bluetooth is on.
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    AsyncFunction("strapStatus") {
      HeartRateStrap.status()
    }.runOnQueue(Queues.MAIN)

    // The Promise is taken explicitly, so the call stays pending until HeartRateStrap invokes the
    // callback with its result.
    AsyncFunction("requestStrapPermission") { promise: Promise ->
      HeartRateStrap.requestPermission(appContext.permissions) { result -> promise.resolve(result) }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("scanStraps") {
      HeartRateStrap.scan()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopStrapScan") {
      HeartRateStrap.stopScan()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("connectStrap") { id: String ->
      HeartRateStrap.connect(id)
      HeartRateStrap.status()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("disconnectStrap") {
      HeartRateStrap.disconnect()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("forgetStrap") {
      HeartRateStrap.forget()
    }.runOnQueue(Queues.MAIN)

    // This function has no runOnQueue(Queues.MAIN), so, unlike the other coroutine functions, it
    // is not moved onto the main queue.
    AsyncFunction("searchDestinations") Coroutine { query: String, lat: Double, lon: Double ->
      DestinationSearch.search(context, query, lat, lon)
    }

    AsyncFunction("startAltitude") { id: String, ascent: Double ->
      HikeAltimeter.start(id, ascent)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopAltitude") {
      HikeAltimeter.stop()
    }.runOnQueue(Queues.MAIN)

    // gpsAltitude, gpsAt and accuracy are nullable, so JavaScript may pass null for any of them
    // and HikeAltimeter receives null.
    AsyncFunction("altitudeSnapshot") { id: String, gpsAltitude: Double?, gpsAt: Double?, accuracy: Double? ->
      HikeAltimeter.snapshot(id, gpsAltitude, gpsAt, accuracy)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setAlertVolume") { volume: Double ->
      WorkoutSoundPlayer.setVolume(volume)
    }.runOnQueue(Queues.MAIN)

    (AsyncFunction("authorize") Coroutine {
      // The parentheses around each Coroutine definition make runOnQueue apply to the whole infix
      // expression rather than to the lambda. healthLauncher may still be null here.
      WorkoutRecorder.authorize(healthLauncher)
    }).runOnQueue(Queues.MAIN)

    (AsyncFunction("start") Coroutine { id: String, kind: String, alerts: List<Map<String, Any?>> ->
      WorkoutRecorder.start(id, kind, alerts)
    }).runOnQueue(Queues.MAIN)

    // pause, resume, snapshot and forget are plain, non-suspending calls keyed by the workout id
    // passed from JavaScript.
    AsyncFunction("pause") { id: String ->
      WorkoutRecorder.pause(id)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("resume") { id: String ->
      WorkoutRecorder.resume(id)
    }.runOnQueue(Queues.MAIN)

    (AsyncFunction("finish") Coroutine { id: String, save: Boolean ->
      WorkoutRecorder.finish(id, save)
    }).runOnQueue(Queues.MAIN)

    AsyncFunction("snapshot") { id: String ->
      WorkoutRecorder.snapshot(id)
    }.runOnQueue(Queues.MAIN)

    (AsyncFunction("retryHeartRate") Coroutine { id: String ->
      WorkoutRecorder.retryHeartRate(id)
    }).runOnQueue(Queues.MAIN)

    (AsyncFunction("recover") Coroutine {
      // recover takes no id, unlike the other WorkoutRecorder calls that act on a workout.
      WorkoutRecorder.recover()
    }).runOnQueue(Queues.MAIN)

    AsyncFunction("forget") { id: String ->
      WorkoutRecorder.forget(id)
    }.runOnQueue(Queues.MAIN)

    // --- Live alerts (trigger configuration + test previews) ---

    AsyncFunction("configureAlerts") { id: String, alerts: List<Map<String, Any?>> ->
      WorkoutRecorder.configureAlerts(id, alerts)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("previewSound") { sound: String ->
      WorkoutSoundPlayer.play(sound)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("previewSpokenHeartAlert") { bpm: Int ->
      WorkoutSoundPlayer.speakHeartAlert(bpm)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("listRecordedSounds") { owner: String ->
      RecordedSoundLibrary.list(owner).map { it.dictionary }
    }.runOnQueue(Queues.MAIN)

    // A new sound recording is refused while a workout is active. The early return stops the
    // already-rejected promise from also reaching WorkoutSoundRecorder, which otherwise receives
    // it together with the permissions object.
    AsyncFunction("startSoundRecording") { owner: String, promise: Promise ->
      if (WorkoutRecorder.hasActiveWorkout) {
        promise.reject("workout_active", "Finish your current workout before recording a new sound.", null)
        return@AsyncFunction
      }
      WorkoutSoundRecorder.start(owner, appContext.permissions, promise)
    }.runOnQueue(Queues.MAIN)

    // status, stop, cancel, preview and save all address a recording by the owner that started it.
    AsyncFunction("soundRecordingStatus") { owner: String ->
      WorkoutSoundRecorder.status(owner)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopSoundRecording") { owner: String ->
      WorkoutSoundRecorder.stop(owner)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancelSoundRecording") { owner: String ->
      WorkoutSoundRecorder.cancel(owner)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("previewSoundRecording") { owner: String ->
      WorkoutSoundRecorder.preview(owner)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("saveSoundRecording") { owner: String, name: String ->
      WorkoutSoundRecorder.save(owner, name).dictionary
    }.runOnQueue(Queues.MAIN)

    // Both preview and delete take (owner, soundId). Delete runs RemoveRecordedSoundFunction: a
    // sound the running workout uses is refused, then playback stops and the sound is removed.
    AsyncFunction("previewRecordedSound") { owner: String, soundId: String ->
      WorkoutSoundPlayer.play(soundId, owner)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopSoundPreview") {
      WorkoutSoundPlayer.stop()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("deleteRecordedSound") { owner: String, soundId: String ->
      RemoveRecordedSoundFunction()(arrayOf(owner, soundId))
    }.runOnQueue(Queues.MAIN)
  }

  /** Launcher for the health-permission contract, registered with the activity contracts. */
  private var healthLauncher: AppContextActivityResultLauncher<HashSet<String>, Set<String>>? = null

  /** The application context. */
  private val context: Context
    get() = (appContext.reactContext ?: throw Exceptions.ReactContextLost()).applicationContext
      ?: throw Exceptions.ReactContextLost()
}
