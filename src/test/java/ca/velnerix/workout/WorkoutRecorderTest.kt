/*
 * Checks the workout recorder behind the VelneRixWorkout calls against a FakeHealthConnectClient:
 * starting, pausing, polling, saving, recovering and forgetting workouts, and heart rate alerts.
 * HealthConnectClient's companion is mocked so getOrCreate hands out the fake and getSdkStatus can
 * be switched, and the recorder's cached client is cleared so the fake is picked up. Recorder
 * state lives in static fields and SharedPreferences, which tests reach by reflection to simulate
 * a restarted process or skip a throttle; setUp and tearDown discard any active workout so tests
 * stay apart. Heart rate arrives either as records inserted into the fake or through ingestStrap.
 */
package ca.velnerix.workout

import android.app.Activity
import android.content.SharedPreferences
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.*
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.*
import androidx.health.connect.client.testing.stubs.stub
import androidx.health.connect.client.time.TimeRangeFilter
import ca.velnerix.host.Bridge
import expo.modules.kotlin.Rejection
import io.mockk.*
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class WorkoutRecorderTest {
  lateinit var b: Bridge
  val pc = FakePermissionController()
  val fake = FakeHealthConnectClient(permissionController = pc)
  val now get() = System.currentTimeMillis()
  /**
   * Opens a private static field of WorkoutRecorder; callers read or write it with a null
   * receiver.
   */
  fun field(name: String) = WorkoutRecorder::class.java.getDeclaredField(name).apply { isAccessible = true }
  val prefs get() = field("prefs").get(null) as SharedPreferences
  fun call(f: String, vararg a: Any?) = b.call("VelneRixWorkout.$f", *a)
  fun start(id: String) = call("start", id, "run", listOf<Any>())
  val ping = listOf(mapOf("bpm" to 150.0, "sound" to "ping"))
  fun snap(id: String) = call("snapshot", id) as Map<*, *>?
  fun rej(c: String, r: Any?) = assertEquals(c, (r as Rejection).code)
  /**
   * Reads every record of type T before 99 s from now, which covers all the test inserted.
   */
  inline fun <reified T : Record> read() = runBlocking { fake.readRecords(ReadRecordsRequest(T::class, TimeRangeFilter.before(Instant.now().plusSeconds(99)))).records }
  /**
   * Finds the saved session whose metadata id equals the healthWorkoutId that finish returned.
   */
  fun session(r: Any?) = read<ExerciseSessionRecord>().single { it.metadata.id == (r as Map<*, *>)["healthWorkoutId"] }
  fun sdk(s: Int) = every { HealthConnectClient.getSdkStatus(any(), any()) } returns s
  /**
   * Sleeps 30 ms and dates the record 20 ms back, so it begins after a workout started just
   * before; sample i lies at t + i + 1 ms, inside the 9 ms record.
   */
  fun heart(vararg bpm: Long) {
    Thread.sleep(30); val t = Instant.now().minusMillis(20)
    runBlocking { fake.insertRecords(listOf(HeartRateRecord(t, null, t.plusMillis(9), null, bpm.mapIndexed { i, v -> HeartRateRecord.Sample(t.plusMillis(i + 1L), v) }, Metadata.manualEntry()))) }
  }

  @Before fun setUp() {
    b = Bridge()
    // Mocking the companion lets its static calls be stubbed; unmockAll in tearDown undoes it.
    mockkObject(HealthConnectClient.Companion)
    sdk(HealthConnectClient.SDK_AVAILABLE)
    every { HealthConnectClient.getOrCreate(any(), any()) } returns fake
    @Suppress("UNCHECKED_CAST")
    fake.overrides.aggregate = stub(AggregationResult(metrics = mapOf(HeartRateRecord.BPM_AVG to 136L, HeartRateRecord.BPM_MAX to 142L, HeartRateRecord.MEASUREMENTS_COUNT to 2L) as Map<AggregateMetric<Any>, Any>))
    field("health").set(null, null)
    // A workout left by an earlier test is discarded before the prefs are wiped; commit writes
    // synchronously.
    WorkoutRecorder.id?.let { call("finish", it, false) }
    prefs.edit().clear().commit()
  }

  @After fun tearDown() { WorkoutRecorder.id?.let { call("finish", it, false) }; unmockkAll() }

  @Test fun isAvailable() {
    assertEquals(true, call("isAvailable"))
    sdk(HealthConnectClient.SDK_UNAVAILABLE)
    assertEquals(false, call("isAvailable"))
  }

  @Test fun authorize() {
    // The fake controller starts with permissions granted, so authorize answers null at once.
    assertNull(call("authorize"))
    pc.replaceGrantedPermissions(emptySet())
    // With nothing granted, authorize launches the permission request; RESULT_OK with still
    // nothing granted ends in a rejection.
    var c = b.start("VelneRixWorkout.authorize"); b.answer(Activity.RESULT_OK)
    assertEquals(Rejection("health_permission", "Allow VelneRix to record workouts in Health Connect, or start without live Health metrics."), b.await(c))
    // Waits until the request activity is started, then grants only the exercise-session write
    // permission, which is enough.
    c = b.start("VelneRixWorkout.authorize"); b.until { shadowOf(b.activity).peekNextStartedActivityForResult() }
    pc.grantPermission(HealthPermission.getWritePermission(ExerciseSessionRecord::class)); b.answer(Activity.RESULT_OK)
    assertNull(b.await(c))
    sdk(HealthConnectClient.SDK_UNAVAILABLE)
    rej("unavailable", call("authorize"))
  }

  @Test fun start() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO")
    call("startSoundRecording", "o1")
    // An active sound recording blocks a workout from starting until it is cancelled.
    rej("recording_busy", start("w1"))
    call("cancelSoundRecording", "o1")
    rej("invalid_workout", call("start", "w1", "swim", listOf<Any>()))
    val s = call("start", "w1", "run", ping) as Map<*, *>
    // The alert's bpm comes back as the whole number 150.
    assertEquals(listOf("w1", "recording", listOf(mapOf("bpm" to 150, "sound" to "ping"))), listOf(s["sessionId"], s["status"], s["alerts"]))
    rej("workout_active", start("w2"))
  }

  @Test fun pauseResume() {
    start("w1"); call("pause", "w1")
    assertEquals("paused", snap("w1")!!["status"])
    call("resume", "w1")
    assertEquals("recording", snap("w1")!!["status"])
    rej("health_interrupted", call("resume", "w2"))
  }

  @Test fun snapshot() {
    start("w1"); heart(130, 142)
    field("polledAt").setLong(null, 0) // 10 s throttle, real clock
    // The first snapshot polls Health; the second shows the latest sample 142 with average and
    // maximum from the stub.
    snap("w1")
    assertEquals(listOf(142.0, "health", 136.0, 142.0), snap("w1")!!.let { s -> listOf("heartRate", "heartRateSource", "averageHeartRate", "maxHeartRate").map { s[it] } })
    call("finish", "w1", false)
    // A discarded workout still has a snapshot; an id never started has none.
    assertEquals("discarded", snap("w1")!!["status"])
    assertNull(snap("w0"))
  }

  @Test fun retryHeartRate() {
    start("w1"); heart(150)
    assertEquals("w1", (call("retryHeartRate", "w1") as Map<*, *>)["sessionId"])
    assertEquals(150.0, snap("w1")!!["heartRate"])
    // Retry is refused while paused, and again straight after resume.
    call("pause", "w1"); rej("health_not_running", call("retryHeartRate", "w1"))
    call("resume", "w1"); rej("heart_rate_busy", call("retryHeartRate", "w1"))
  }

  @Test fun finish() {
    start("w1"); Thread.sleep(20)
    // Samples 10 ms and 5 ms ago fall after the start 20 ms earlier; saving writes them as one
    // HeartRateRecord.
    WorkoutRecorder.ingestStrap(120.0, now - 10.0); WorkoutRecorder.ingestStrap(125.0, now - 5.0)
    val r = call("finish", "w1", true) as Map<*, *>
    assertEquals("saved", r["status"])
    assertEquals(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, session(r).exerciseType)
    assertEquals(listOf(120L, 125L), read<HeartRateRecord>().single().samples.map { it.beatsPerMinute })
    start("w2")
    assertEquals("discarded", (call("finish", "w2", false) as Map<*, *>)["status"])
    // The discarded workout adds no session, so only the saved one is stored.
    assertEquals(1, read<ExerciseSessionRecord>().size)
  }

  @Test fun recover() {
    start("w1"); WorkoutRecorder.ingestStrap(130.0, now.toDouble())
    WorkoutRecorder.id = null // the process ended
    // With full saved state the workout comes back paused with its last strap rate.
    assertEquals("w1", call("recover"))
    assertEquals(listOf("paused", 130.0), snap("w1")!!.let { listOf(it["status"], it["heartRate"]) })
    call("finish", "w1", false); start("w2"); WorkoutRecorder.id = null
    // Without the saved state the workout is recovered as interrupted and the active pointer is
    // cleared.
    prefs.edit().remove("bsapp.activeHealthWorkoutState").commit()
    assertEquals("w2", call("recover"))
    assertEquals("interrupted", snap("w2")!!["status"])
    assertNull(prefs.getString("bsapp.activeHealthWorkout", null))
  }

  @Test fun forget() {
    start("w1"); call("finish", "w1", false); call("forget", "w1")
    assertNull(snap("w1"))
  }

  @Test fun configureAlertsAndAlertsFiring() {
    val players = mutableListOf<ShadowMediaPlayer>()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    ShadowMediaPlayer.setCreateListener { _, s -> players += s }
    mockkObject(WorkoutSoundPlayer)
    start("w1")
    assertNull(call("configureAlerts", "w1", ping))
    val t = now - 5000.0
    listOf(140.0, 151.0, 155.0, 160.0).forEachIndexed { i, bpm -> WorkoutRecorder.ingestStrap(bpm, t + i * 1000) }
    verify(exactly = 1) { WorkoutSoundPlayer.play("ping", null, 150) }
    assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    rej("sound_failed", call("configureAlerts", "w1", listOf(mapOf("bpm" to 150.0, "sound" to "custom:00000000-0000-0000-0000-000000000000", "owner" to "o1"))))
  }

  @Test fun pausesBecomeSegments() {
    start("w1"); Thread.sleep(20)
    val p = now; call("pause", "w1"); val p1 = now; Thread.sleep(20)
    val r = now; call("resume", "w1"); val r1 = now; Thread.sleep(20)
    val seg = session(call("finish", "w1", true)).segments.single()
    assertEquals(ExerciseSegment.EXERCISE_SEGMENT_TYPE_PAUSE, seg.segmentType)
    // The pause segment starts within the pause call and ends within the resume call.
    assertTrue(seg.startTime.toEpochMilli() in p..p1 && seg.endTime.toEpochMilli() in r..r1)
  }

  @Test fun recoverClampsTheOpenInterval() {
    val t = now
    fun end(id: String, updated: Long): Long {
      // Stores an active workout whose only interval opened 100 s ago and never closed, with the
      // given updatedAt on its record.
      prefs.edit().putString("bsapp.activeHealthWorkout", id)
        .putString("bsapp.activeHealthWorkoutState", """{"id":"$id","kind":"run","intervals":[[${t - 100_000},-1]]}""")
        .putString("bsapp.workout.$id", """{"sessionId":"$id","status":"recording","updatedAt":$updated}""").commit()
      assertEquals(id, call("recover"))
      return session(call("finish", id, true)).endTime.toEpochMilli()
    }
    // An updatedAt between start and now becomes the end: t - 40 000; one in the future is clamped
    // to the time of finishing.
    assertEquals(t - 40_000, end("c1", t - 40_000))
    val e = end("c2", t + 99_000); assertTrue(e in t..now)
    // Start t - 100 000 plus 1 000 ms gives t - 99 000.
    assertEquals(t - 99_000, end("c3", t - 200_000)) // start, then 1 s minimum
  }
}
