/*
 * Records one Health Connect workout at a time: start, pause, resume, live heart rate, alert
 * sounds, finish and recovery after the process dies. A workout lives in id, kind, the values map
 * and intervals, a list of [start, end] epoch-millisecond pairs whose open end is -1. persist
 * writes these to SharedPreferences and recover rebuilds the workout from them while activeKey is
 * set. Heart rate comes from a throttled Health Connect read driven by the 5-second tick and from
 * ingestStrap; both feed evaluateAlerts. init must run first, or no client can be made and nothing
 * is persisted.
 */
package ca.velnerix.workout

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSegment
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the CodedException thrown throughout this object; the code string is what JavaScript
 * callers see, and no cause is attached.
 */
private fun healthError(code: String, message: String): CodedException =
    CodedException(code, message, null)

/**
 * A sound failure for JavaScript, under the one code "sound_failed".
 */
internal fun soundError(message: String): CodedException =
    CodedException("sound_failed", message, null)

/**
 * Fields are plain vars without locks; the tick and the coroutines on scope both run on the main
 * looper.
 */
object WorkoutRecorder {
    // Holds the id of the live workout; while it stays stored with no workout in memory,
    // hasActiveWorkout is true and start refuses until recover has run.
    private const val activeKey = "bsapp.activeHealthWorkout"
    private var context: Context? = null
    private var prefs: SharedPreferences? = null
    private var health: HealthConnectClient? = null
    // Non-null only while a workout is live in memory; pollHeart and readHeart compare against it
    // to drop results for a workout that has since ended.
    internal var id: String? = null
    // ending is true from the start of finish until clearActive; it makes recording false, so the
    // tick stops working, and it makes a second finish or a start fail.
    private var kind = "run"; private var ending = false
    // values is the snapshot callers receive and the JSON stored under "bsapp.workout.<id>"; it
    // holds status, heart-rate fields, epoch-millisecond timestamps as Double, alerts and error
    // texts.
    private var values = mutableMapOf<String, Any?>()
    // In intervals, pause closes the last entry and resume appends a new open one with end -1.
    // polling stays true while a heart-rate read is in flight so poll cannot start a second one.
    private var intervals = mutableListOf<LongArray>(); internal var polling = false
    // readsHeart mirrors whether read heart-rate permission was granted; without it poll does
    // nothing. polledAt is when the last poll started, for its 10-second spacing.
    private var readsHeart = false; private var polledAt = 0L
    // stateKey holds id, kind and intervals; recover only trusts it when its id equals the one
    // under activeKey.
    private const val stateKey = "bsapp.activeHealthWorkoutState"
    // Built-in alert sounds that configureAlerts accepts; any other sound must be a valid recorded
    // sound id.
    private val soundNames = listOf("spoken", "ping", "double", "chime", "bell", "pulse")
    private val writeExercise = HealthPermission.getWritePermission(ExerciseSessionRecord::class)
    private val readHeartRate = HealthPermission.getReadPermission(HeartRateRecord::class)
    private val writeHeartRate = HealthPermission.getWritePermission(HeartRateRecord::class)
    // Permissions asked for in authorize; only writeExercise is required, readHeartRate enables
    // polling, and writeHeartRate lets insert save strap samples.
    internal val requested = setOf(
        writeExercise,
        HealthPermission.getWritePermission(DistanceRecord::class),
        HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class),
        readHeartRate, writeHeartRate,
    )
    internal val main = Handler(Looper.getMainLooper())
    // SupervisorJob keeps one failed read from cancelling the scope and later reads.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    // soundOwners maps each recorded sound id in the alert rules to its owner string, used by
    // usesSound and passed to WorkoutSoundPlayer.play.
    private val alerts = HeartRateAlertEngine(); private var soundOwners = emptyMap<String, String>()
    private val recording: Boolean get() = values["status"] == "recording" && !ending
    // Strap samples kept for insert to save as one HeartRateRecord; strapPersistedAt is the time
    // of the last persist triggered by ingestStrap.
    private var strapSamples = ArrayList<HeartRateRecord.Sample>(); private var strapPersistedAt = 0.0
    // Running strap totals; once strapCount is above zero, readHeart leaves averageHeartRate and
    // maxHeartRate to these.
    private var strapSum = 0.0; private var strapCount = 0; private var strapMax = 0.0
    // Refreshes the live workout every 5 seconds while a session is active.
    private val tick = object : Runnable {
        // Reposts itself every 5 seconds until id becomes null; while paused or finishing it keeps
        // ticking but does no work.
        override fun run() {
            if (id == null) return
            if (recording) { poll(); evaluateAlerts(); persist() }
            main.postDelayed(this, 5_000)
        }
    }
    // True only while a workout is live, finishing or awaiting recovery, and the sound is a
    // recorded alert sound configured with this owner.
    fun usesSound(sound: String, owner: String) = hasActiveWorkout && soundOwners[sound] == owner
    /**
     * A sound recording needs the app on screen: leaving it stops a recording in progress, keeping
     * what was recorded, and coming back lets recording start again.
     */
    fun onForeground() { WorkoutSoundRecorder.foreground = true }
    fun onBackground() { WorkoutSoundRecorder.foreground = false; WorkoutSoundRecorder.interrupted("Recording stopped when you left VelneRix.") }
    // Only the first call takes effect; the application context is kept so no activity is held.
    fun init(context: Context) {
        if (this.context != null) return
        this.context = context.applicationContext
        prefs = context.getSharedPreferences("velnerix.workout", Context.MODE_PRIVATE)
    }
    // False before init and when the SDK status check throws.
    fun isAvailable(): Boolean = context?.let {
        try { HealthConnectClient.getSdkStatus(it) == HealthConnectClient.SDK_AVAILABLE } catch (_: Exception) { false }
    } ?: false
    // Also true when only the stored activeKey is left, as after the process died mid-workout and
    // before recover.
    val hasActiveWorkout: Boolean get() = id != null || ending || prefs?.getString(activeKey, null) != null
    // Creates the client once and caches it in health; a missing context and a failing getOrCreate
    // both surface as the "unavailable" error.
    private fun client(): HealthConnectClient = health ?: run {
        val ctx = context ?: throw healthError("unavailable", "Health Connect is unavailable on this phone.")
        try { HealthConnectClient.getOrCreate(ctx).also { health = it } }
        catch (_: Exception) { throw healthError("unavailable", "Health Connect is unavailable on this phone.") }
    }
    // Checks the SDK status, shows the sheet with the full requested set only when some permission
    // is missing, and succeeds as long as writeExercise ends up granted; the other permissions are
    // optional.
    suspend fun authorize(launcher: AppContextActivityResultLauncher<HashSet<String>, Set<String>>?, activity: Activity? = null) {
        val ctx = context ?: throw healthError("unavailable", "Health Connect is unavailable on this phone.")
        when (HealthConnectClient.getSdkStatus(ctx)) {
            HealthConnectClient.SDK_AVAILABLE -> Unit
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                throw healthError("unavailable", "Update Health Connect from Google Play, then try again.")
            else -> throw healthError("unavailable", "Health Connect is unavailable on this phone.")
        }
        val controller = client().permissionController
        var granted = controller.getGrantedPermissions()
        if (!granted.containsAll(requested)) {
            // Without a launcher no sheet can be shown, so missing permissions end here.
            if (launcher == null) throw healthError("health_permission", "Reopen VelneRix, then try again.")
            try {
                // coroutineScope waits for both children. If the sheet returns first, returned is
                // cancelled; if the user leaves and comes back first, request is cancelled and
                // join still returns, so the code goes on to re-read the permissions.
                coroutineScope {
                    // Returning to the app without a result also ends the request.
                    val request = launch { launcher.launch(HashSet(requested)) }
                    // With a null activity returnedToFront never returns, so only the sheet can
                    // end the wait.
                    val returned = launch { returnedToFront(activity); request.cancel() }
                    request.join(); returned.cancel()
                }
            }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Cancellation is rethrown above; any other launcher failure becomes
                // health_permission.
                throw healthError("health_permission", e.message ?: "Health Connect permissions could not open.")
            }
            // The sheet's own result is not used; the granted set is read again, which also covers
            // a request that was cancelled.
            granted = controller.getGrantedPermissions()
        }
        if (!granted.contains(writeExercise)) {
            throw healthError("health_permission", "Allow VelneRix to record workouts in Health Connect, or start without live Health metrics.")
        }
    }
    // Completes on the first ON_RESUME that follows an ON_PAUSE; the left flag stops the ON_RESUME
    // replayed when the observer is added to a resumed lifecycle from ending the wait at once.
    internal suspend fun returnedToFront(activity: Activity?) {
        // A null activity, or one that is not a LifecycleOwner, suspends until cancelled.
        val lifecycle = (activity as? LifecycleOwner)?.lifecycle ?: awaitCancellation()
        var left = false
        suspendCancellableCoroutine<Unit> { continuation ->
            val observer = object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_PAUSE) left = true
                    if (event == Lifecycle.Event.ON_RESUME && left) {
                        lifecycle.removeObserver(this)
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
            }
            lifecycle.addObserver(observer)
            // Removes the observer when the wait is cancelled, as when the sheet answers first, so
            // no observer outlives the call.
            continuation.invokeOnCancellation { lifecycle.removeObserver(observer) }
        }
    }
    // Checks run in this order: sound recorder busy, workout live or finishing, unrecovered
    // workout, unknown kind, bad alert sounds, missing write permission. The returned snapshot
    // polls at once when heart rate may be read, because polledAt is reset to 0.
    suspend fun start(id: String, kind: String, alerts: List<Map<String, Any?>>): Map<String, Any?>? {
        if (WorkoutSoundRecorder.isBusy()) throw healthError("recording_busy", "Stop recording your sound before starting a workout.")
        if (this.id != null || ending) throw healthError("workout_active", "Finish the current Health Connect workout first.")
        if (prefs?.getString(activeKey, null) != null) throw healthError("recovery_needed", "Reopen VelneRix to recover the interrupted workout first.")
        if (kind !in listOf("run", "hike", "strength")) throw healthError("invalid_workout", "Unsupported workout type.")
        // Validation throws before any state changes, so a bad sound leaves nothing to clean up.
        validateAlertSounds(alerts)
        val granted = try { client().permissionController.getGrantedPermissions() }
        catch (e: CodedException) { throw healthError("health_start", e.message ?: "Health Connect is unavailable.") }
        if (!granted.contains(writeExercise)) {
            throw healthError("health_permission", "Allow VelneRix to record workouts in Health Connect, or start without live Health metrics.")
        }
        // Checked again because getGrantedPermissions suspended and another start may have claimed
        // the slot meanwhile.
        if (this.id != null || ending) throw healthError("workout_active", "Finish the current Health Connect workout first.")
        readsHeart = granted.contains(readHeartRate)
        this.id = id; this.kind = kind
        values = mutableMapOf("sessionId" to id, "status" to "recording")
        intervals = mutableListOf(longArrayOf(System.currentTimeMillis(), -1))
        // All poll and strap state from a previous workout is reset here.
        polledAt = 0; strapCount = 0; strapSum = 0.0; strapMax = 0.0
        strapSamples = ArrayList(); strapPersistedAt = 0.0
        HeartRateStrap.reconnect()
        configureAlerts(id, alerts)
        // activeKey is stored alongside the first persist, so from here a crash leaves a workout
        // for recover.
        prefs?.edit()?.putString(activeKey, id)?.apply(); persist(); startTimer(); return snapshot(id)
    }
    // Only a recording workout with this id pauses: the open interval's end is set to now and
    // sound playback stops; otherwise nothing happens.
    fun pause(id: String) { if (this.id == id && recording) { WorkoutSoundPlayer.stop(); intervals.lastOrNull()?.takeIf { it[1] < 0 }?.let { it[1] = System.currentTimeMillis() }; values["status"] = "paused"; persist() } }
    // Throws when this id is not the live workout or it is finishing; a workout already recording
    // is left as is. heartRateRetryAt is set to the resume time so evaluateAlerts ignores readings
    // taken at or before it.
    fun resume(id: String) {
        if (this.id != id || ending) throw healthError(
            "health_interrupted",
            "Heart-rate recording was interrupted. Save this activity and start another to record live Health metrics.",
        )
        if (values["status"] == "paused") {
            val now = System.currentTimeMillis(); intervals.add(longArrayOf(now, -1))
            values["heartRateRetryAt"] = now.toDouble(); values["status"] = "recording"; persist()
        }
    }
    // Rechecks read permission and forces an immediate poll, at most once per 10 seconds: a retry
    // at 20,000 ms after one at 12,000 ms is 8,000 ms apart and throws heart_rate_busy. Returns
    // values as they stand; the forced read finishes later.
    suspend fun retryHeartRate(id: String): Map<String, Any?> {
        if (this.id != id || ending) throw healthError("health_interrupted", "Health Connect recording has ended. Save this activity and start another with Health Connect enabled.")
        if (!recording) throw healthError("health_not_running", "Resume your activity before retrying heart rate.")
        val now = System.currentTimeMillis().toDouble()
        if ((values["heartRateRetryAt"] as? Double)?.let { now - it < 10000 } == true)
            throw healthError("heart_rate_busy", "Give your sensor a few seconds to send a new reading.")
        // If the permission check fails, the previous readsHeart is kept.
        readsHeart = try { client().permissionController.getGrantedPermissions().contains(readHeartRate) } catch (_: Exception) { readsHeart }
        // The permission check suspended, so the workout may have ended meanwhile.
        if (this.id != id) throw healthError("health_interrupted", "Health Connect recording has ended. Save this activity and start another with Health Connect enabled.")
        // force only skips the 10-second spacing; poll still needs readsHeart and no read in
        // flight.
        values["heartRateRetryAt"] = now; persist(); poll(force = true); return values.toMap()
    }
    // Removing first keeps a single tick chain when start or recover run again.
    private fun startTimer() { main.removeCallbacks(tick); main.postDelayed(tick, 5_000) }
    // For the live workout this polls, evaluates alerts and persists before copying values; any
    // other id is served from storage, or null.
    fun snapshot(id: String): Map<String, Any?>? = if (this.id == id) { poll(); evaluateAlerts(); persist(); values.toMap() } else stored(id)
    // Unparseable JSON gives null rather than an error.
    private fun stored(id: String): Map<String, Any?>? = prefs?.getString("bsapp.workout.$id", null)?.let { try { decode(JSONObject(it)) } catch (_: Exception) { null } }
    // Does nothing without a live id; values and the interval state go out in one edit.
    internal fun persist() {
        val id = id ?: return; values["updatedAt"] = System.currentTimeMillis().toDouble()
        val range = JSONArray(); intervals.forEach { range.put(JSONArray().put(it[0]).put(it[1])) }
        prefs?.edit()?.putString("bsapp.workout.$id", JSONObject(values).toString())?.putString(stateKey, JSONObject().put("id", id).put("kind", kind).put("intervals", range).toString())?.apply()
    }
    // Skips unless read permission exists, no read is in flight, intervals exist, and 10 seconds
    // have passed since the last poll or force is set: with polledAt at 100,000 ms, a call at
    // 105,000 ms is skipped.
    private fun poll(force: Boolean = false) { val id = id ?: return; val now = System.currentTimeMillis(); if (!readsHeart || polling || intervals.isEmpty() || (!force && now - polledAt < 10_000)) return; polling = true; polledAt = now
        // The read runs on scope; its errors are dropped and polling is cleared whatever happens.
        scope.launch { try { readHeart(id) } catch (_: Exception) {} finally { polling = false } } }

    // Turns intervals into time ranges, with an open end replaced by now and empty ranges dropped.
    // The latest reading comes from up to 20 records of the last 10 minutes, newest first; the
    // average and maximum come from one aggregate per range.
    internal suspend fun readHeart(id: String) {
        val client = client(); val now = Instant.now()
        val ranges = intervals.map { Instant.ofEpochMilli(it[0]) to (if (it[1] < 0) now else Instant.ofEpochMilli(it[1])) }.filter { it.second > it.first }
        if (ranges.isEmpty()) return
        val first = ranges.first().first
        // No earlier than the workout start, so readings from before it are not fetched.
        val recent = maxOf(first, now.minusSeconds(600))
        val records = client.readRecords(ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(recent, now), ascendingOrder = false, pageSize = 20)).records
        // A sample must be positive, not in the future and inside a recorded range, so readings
        // taken while paused are skipped.
        val newest = records.flatMap { it.samples }
            .filter { it.beatsPerMinute > 0 && !it.time.isAfter(now) && ranges.any { range -> !it.time.isBefore(range.first) && !it.time.isAfter(range.second) } }
            .maxByOrNull { it.time }
        // The average is weighted by measurement count: ranges averaging 120 over 10 readings and
        // 150 over 30 give (1,200 + 4,500) / 40 = 142.5.
        var bpmSum = 0.0; var measurements = 0L; var maximum: Long? = null
        ranges.forEach { range ->
            val aggregate = client.aggregate(AggregateRequest(
                setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX, HeartRateRecord.MEASUREMENTS_COUNT),
                TimeRangeFilter.between(range.first, range.second),
            ))
            val count = aggregate[HeartRateRecord.MEASUREMENTS_COUNT] ?: 0L; val average = aggregate[HeartRateRecord.BPM_AVG]
            if (count > 0 && average != null) { measurements += count; bpmSum += average.toDouble() * count }
            // The maximum is the largest BPM_MAX over all ranges.
            aggregate[HeartRateRecord.BPM_MAX]?.let { maximum = maxOf(maximum ?: it, it) }
        }
        // The suspend calls above may outlast the workout; results for another id are dropped.
        if (this.id != id) return
        // A strap reading from the last 5 seconds takes precedence over Health Connect.
        if (!(values["heartRateSource"] == "strap" && System.currentTimeMillis().toDouble() - (values["heartRateAt"] as? Double ?: 0.0) < 5_000)) {
            // Reached only when no strap reading is under 5 seconds old; a Health Connect sample
            // then replaces the shown rate only if it is at least as new.
            newest?.let { sample ->
                val at = sample.time.toEpochMilli().toDouble()
                if (at >= values["heartRateAt"] as? Double ?: 0.0) {
                    values["heartRate"] = sample.beatsPerMinute.toDouble(); values["heartRateAt"] = at
                    values["heartRateSource"] = "health"
                    context?.let { LiveActivityController.updateHealth(it, id, sample.beatsPerMinute.toDouble(), at / 1000, recording, null) }
                }
            }
        }
        // Once the strap has sent any sample, its own totals keep averageHeartRate and
        // maxHeartRate.
        if (strapCount > 0) return
        if (measurements > 0) values["averageHeartRate"] = bpmSum / measurements
        maximum?.let { values["maxHeartRate"] = it.toDouble() }
    }
    // at is in epoch milliseconds. Each sample updates the shown rate and strap totals and checks
    // alerts, but persisting and the LiveActivityController update happen at most every 2 seconds:
    // with strapPersistedAt at 10,000, a sample at 11,500 is not persisted and one at 12,000 is.
    fun ingestStrap(bpm: Double, at: Double) {
        val id = id ?: return
        // Samples arriving while paused or finishing are dropped entirely.
        if (!recording) return
        values["heartRate"] = bpm; values["heartRateAt"] = at
        values["heartRateSource"] = "strap"
        strapCount += 1; strapSum += bpm; strapMax = maxOf(strapMax, bpm)
        values["averageHeartRate"] = strapSum / strapCount; values["maxHeartRate"] = strapMax
        // After 20,000 samples the live values still update but no more are kept for saving.
        if (strapSamples.size < 20_000)
            strapSamples.add(HeartRateRecord.Sample(Instant.ofEpochMilli(at.toLong()), bpm.toLong()))
        evaluateAlerts()
        if (at - strapPersistedAt >= 2_000) {
            strapPersistedAt = at
            context?.let { LiveActivityController.updateHealth(it, id, bpm, at / 1000, recording, null) }
            persist()
        }
    }
    // Needs a current rate and its time, and ignores readings taken at or before heartRateRetryAt;
    // times go to the engine in seconds. A playback failure is stored in alertError rather than
    // thrown.
    internal fun evaluateAlerts() {
        val bpm = values["heartRate"] as? Double ?: return
        val sampleAt = values["heartRateAt"] as? Double ?: return
        if (sampleAt <= (values["heartRateRetryAt"] as? Double ?: -1.0)) return
        val rule = alerts.evaluate(bpm, sampleAt / 1000, System.currentTimeMillis() / 1000.0, recording) ?: return
        try { WorkoutSoundPlayer.play(rule.sound, soundOwners[rule.sound], rule.bpm) }
        catch (_: Exception) { values["alertError"] = "An HR Alert could not play. Check your audio output and volume." }
    }
    // An id that is not live gets its snapshot. ending is set before any suspend call, so a second
    // finish throws health_busy and the tick stops working. The open interval is closed and heart
    // rate read once more, then the workout is discarded or saved; both paths persist the final
    // values and clear the live state, and the stored JSON stays until forget.
    suspend fun finish(id: String, save: Boolean): Map<String, Any?>? {
        if (this.id != id) return snapshot(id); if (ending) throw healthError("health_busy", "Health Connect is finishing this workout.")
        ending = true; WorkoutSoundPlayer.stop(); val end = System.currentTimeMillis(); intervals.lastOrNull()?.takeIf { it[1] < 0 }?.let { it[1] = end }
        // A failed final read is ignored so the workout can still finish.
        if (readsHeart) try { readHeart(id) } catch (_: Exception) {}
        if (!save) {
            values["status"] = "discarded"
            persist()
            val result = values.toMap()
            clearActive()
            return result
        }
        // A failed save is not thrown: status becomes save_failed with the error text, or a
        // default when the message is blank.
        try { values["healthWorkoutId"] = insert(id); values["status"] = "saved"; values.remove("error") }
        catch (e: Exception) { values["status"] = "save_failed"; values["error"] = e.message?.takeIf { it.isNotBlank() } ?: "Health Connect could not save this workout." }
        persist()
        val result = values.toMap(); clearActive(); return result
    }
    // The session runs from the first interval's start to the latest timestamp in any interval, at
    // least 1 second later. Intervals [1,000, 5,000] and [8,000, 9,000] give a session from 1,000
    // to 9,000 with a pause segment from 5,000 to 8,000.
    private suspend fun insert(id: String): String {
        // Only closed, non-empty intervals are used for pause segments.
        val ranges = intervals.filter { it[1] > it[0] }
        val first = intervals.firstOrNull() ?: throw healthError("health_finish", "This workout has no recorded time.")
        // An open end of -1 never wins maxOf, and the 1,000 ms floor keeps the end after the
        // start.
        val start = first[0]; val end = maxOf(intervals.maxOf { maxOf(it[0], it[1]) }, start + 1000)
        val startTime = Instant.ofEpochMilli(start); val endTime = Instant.ofEpochMilli(end); val zone = ZoneId.systemDefault().rules
        val type = when (kind) { "run" -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING; "hike" -> ExerciseSessionRecord.EXERCISE_TYPE_HIKING; else -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING }
        // Gaps between recorded intervals become pause segments.
        val segments = ranges.zipWithNext { a, b -> a[1] to b[0] }.filter { it.second > it.first }
            .map { ExerciseSegment(Instant.ofEpochMilli(it.first), Instant.ofEpochMilli(it.second), ExerciseSegment.EXERCISE_SEGMENT_TYPE_PAUSE) }
        val metadata = Metadata.activelyRecorded(Device(Device.TYPE_PHONE), "velnerix-workout-$id", 1L)
        // If the record rejects the segments with IllegalArgumentException, the session is saved
        // without them.
        val record = try {
            ExerciseSessionRecord(startTime, zone.getOffset(startTime), endTime, zone.getOffset(endTime), metadata, type, segments = segments)
        } catch (_: IllegalArgumentException) {
            ExerciseSessionRecord(startTime, zone.getOffset(startTime), endTime, zone.getOffset(endTime), metadata, type, segments = emptyList())
        }
        // The first returned record id becomes healthWorkoutId.
        val response = client().insertRecords(listOf(record)); val exerciseId = response.recordIdsList.firstOrNull()
            ?: throw healthError("health_finish", "Health Connect returned no saved workout.")
        // Strap samples outside the session window are left out; failures from here on are
        // swallowed so the saved session id is still returned.
        val samples = strapSamples.filter { !it.time.isBefore(startTime) && !it.time.isAfter(endTime) }
        if (samples.isNotEmpty()) {
            val granted = try { client().permissionController.getGrantedPermissions() } catch (_: Exception) { return exerciseId }
            try {
                if (writeHeartRate in granted) {
                    // The end is 1 ms past the last sample, so a single-sample record still ends
                    // after it starts.
                    client().insertRecords(listOf(HeartRateRecord(
                        startTime = samples.first().time,
                        startZoneOffset = zone.getOffset(samples.first().time),
                        endTime = samples.last().time.plusMillis(1),
                        endZoneOffset = zone.getOffset(samples.last().time),
                        samples = samples,
                        metadata = Metadata.activelyRecorded(Device(Device.TYPE_CHEST_STRAP), "velnerix-strap-$id", 1L),
                    )))
                }
            } catch (_: Exception) {}
        }
        return exerciseId
    }
    // Stops the tick, the strap and sound, resets the live fields and removes activeKey and
    // stateKey; values and the stored workout JSON are kept.
    private fun clearActive() { main.removeCallbacks(tick); HeartRateStrap.disconnect(); strapSamples = ArrayList(); WorkoutSoundPlayer.stop(); id = null; ending = false; intervals = ArrayList(); readsHeart = false; polling = false; prefs?.edit()?.remove(activeKey)?.remove(stateKey)?.apply() }
    // Returns null when not initialised, when a workout is already live, or when nothing is
    // stored. Otherwise the stored workout either comes back paused or, if its state is missing or
    // mismatched, is marked interrupted and cleared; both paths return its id.
    suspend fun recover(): String? { val prefs = prefs ?: return null; if (id != null) return null; val activeId = prefs.getString(activeKey, null) ?: return null
        val snapshot = stored(activeId); values = snapshot?.toMutableMap() ?: mutableMapOf("sessionId" to activeId)
        val state = try { prefs.getString(stateKey, null)?.let { JSONObject(it) } } catch (_: Exception) { null }
        val range = state?.optJSONArray("intervals")
        if (state == null || state.optString("id") != activeId || range == null || range.length() == 0) {
            // id is set first only because persist needs it, then clearActive drops it again.
            id = activeId; values["status"] = "interrupted"; values["error"] = "Workout recording was interrupted. Saved metrics are retained."; persist(); clearActive(); return activeId
        }
        id = activeId; kind = state.optString("kind", "run")
        // Malformed entries are skipped and a missing end becomes -1.
        intervals = (0 until range.length()).mapNotNull { range.optJSONArray(it)?.let { values -> longArrayOf(values.optLong(0), values.optLong(1, -1)) } }.toMutableList()
        val recovered = ((values["updatedAt"] as? Double)?.toLong() ?: System.currentTimeMillis())
        // An open interval is closed at the last updatedAt, kept between its start and now, so
        // time while the process was dead is not counted: start 1,000, updatedAt 61,000 and now
        // 300,000 give an end of 61,000.
        intervals.lastOrNull()?.takeIf { it[1] < 0 }?.let { it[1] = maxOf(it[0], minOf(recovered, System.currentTimeMillis())) }
        try {
            // Alerts are rebuilt from the stored values; bpm comes back from JSON as a Double,
            // which the Number cast in configureAlerts accepts.
            configureAlerts(activeId, (values["alerts"] as? List<*>)?.mapNotNull { value ->
                (value as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value as Any? }
            } ?: emptyList())
        } catch (_: Exception) {
            values["alertError"] = "A saved recording is missing. Choose your workout sounds again in Settings."
        }
        // A failed check leaves polling off until retryHeartRate finds the permission.
        readsHeart = try { client().permissionController.getGrantedPermissions().contains(readHeartRate) } catch (_: Exception) { false }
        // A recovered workout always waits, paused, for resume.
        values["status"] = "paused"
        persist()
        startTimer()
        return activeId }
    // Removes only the stored snapshot; activeKey and stateKey are untouched.
    fun forget(id: String) { prefs?.edit()?.remove("bsapp.workout.$id")?.apply() }
    // Checks the same first five rules configureAlerts uses: entries without a sound, or with one
    // RecordedSoundLibrary.validID rejects, pass, while a recorded sound id needs an owner and an
    // audioFile call whose exceptions reach the caller.
    private fun validateAlertSounds(alerts: List<Map<String, Any?>>) {
        alerts.take(5).forEach { rule ->
            val sound = rule["sound"] as? String ?: return@forEach
            if (!RecordedSoundLibrary.validID(sound)) return@forEach
            val owner = (rule["owner"] as? String)
                ?: throw soundError("Choose your recorded sound again in Settings.")
            RecordedSoundLibrary.audioFile(owner, sound)
        }
    }
    // Applies only to the live workout. Of the first five rules, keeps those with a whole bpm from
    // 40 to 240 and a known sound, dropping repeats of a bpm: rules 150/ping, 150/bell and
    // 39.5/ping leave just 150/ping. The kept rules go to the engine and back into values for
    // recover.
    fun configureAlerts(id: String, alerts: List<Map<String, Any?>>) {
        if (this.id != id) return; validateAlertSounds(alerts)
        val thresholds = mutableSetOf<Int>(); val owners = mutableMapOf<String, String>(); val rules = mutableListOf<HeartRateAlertRule>()
        alerts.take(5).forEach { rule ->
            val target = (rule["bpm"] as? Number)?.toDouble() ?: return@forEach
            val sound = rule["sound"] as? String ?: return@forEach
            if (!target.isFinite() || Math.rint(target) != target || target !in 40.0..240.0 ||
                (sound !in soundNames && !RecordedSoundLibrary.validID(sound))) return@forEach
            val value = target.toInt()
            if (!thresholds.add(value)) return@forEach
            // Only recorded sounds carry an owner.
            if (RecordedSoundLibrary.validID(sound)) (rule["owner"] as? String)?.let { owners[sound] = it }
            rules.add(HeartRateAlertRule(value, sound))
        }
        soundOwners = owners
        this.alerts.configure(rules)
        // Speech is prepared only when a rule uses the spoken sound.
        if (rules.any { it.sound == "spoken" }) WorkoutSoundPlayer.prepareSpeech()
        values["alerts"] = rules.map {
            mutableMapOf<String, Any?>("bpm" to it.bpm, "sound" to it.sound)
                .apply { owners[it.sound]?.let { owner -> put("owner", owner) } }
        }
        persist()
    }
    // Keys whose value converts to null are left out.
    private fun decode(json: JSONObject): Map<String, Any?> { val result = mutableMapOf<String, Any?>(); json.keys().forEach { result[it] = convert(json.opt(it)) ?: return@forEach }; return result }
    // JSON numbers all come back as Double, which is why readers cast with as? Double; null array
    // items are dropped.
    private fun convert(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> decode(value)
        is JSONArray -> (0 until value.length()).mapNotNull { convert(value.opt(it)) }
        is Number -> value.toDouble()
        else -> value
    }
}
