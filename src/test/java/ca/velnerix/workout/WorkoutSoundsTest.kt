/*
 * Exercises workout sounds through the bridge: alert volume, bundled sound previews, spoken
 * heart-rate alerts, and recording, saving, listing and deleting each owner's own sounds. One
 * recorder serves all owners, so the tests check that one owner's recording refuses the other's
 * start, stop, cancel and save, that playback waits while recording, and that an active workout
 * locks its alert sounds. Recordings are simulated: the looper is idled for the length, bytes are
 * written to the recorder's draft file and a duration is registered for its path before stopping.
 * Every created MediaPlayer shadow is collected so tests can check what the latest one plays.
 */
package ca.velnerix.workout

import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import ca.velnerix.host.Bridge
import expo.modules.kotlin.Rejection
import io.mockk.every
import io.mockk.mockkObject
import io.mockk.unmockkAll
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State.END
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WorkoutSoundsTest {
  private val b = Bridge()
  private val app = shadowOf(RuntimeEnvironment.getApplication()).apply { grantPermissions(RECORD_AUDIO) }
  private val players = mutableListOf<ShadowMediaPlayer>()
  private fun call(f: String, vararg a: Any?) = b.call("VelneRixWorkout.$f", *a)
  private fun field(o: Any, n: String) = o.javaClass.getDeclaredField(n).apply { isAccessible = true }
  private fun fails(msg: String, r: Any?) = assertEquals(Rejection("sound_failed", msg), r)
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  /**
   * The last created player must have the file as its data source and be started.
   */
  private fun played(f: File) = assertEquals(listOf(DataSource.toDataSource(f.path), STARTED), players.last().run { listOf(dataSource, state) })
  /**
   * Read on every use; tests that need an earlier draft keep their own reference first.
   */
  private val draft get() = field(WorkoutSoundRecorder, "draft").get(null) as File
  private val none = mapOf("status" to "idle", "durationMs" to 0)

  init {
    // Gives every data source default media info so players can be prepared, and collects each new
    // player's shadow.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    ShadowMediaPlayer.setCreateListener { _, s -> players += s }
  }

  /**
   * Recorder and player state outlive a test, so both owners' recordings are cancelled and the
   * volume restored.
   */
  @After fun done() { listOf("owner-1", "owner-2").forEach(WorkoutSoundRecorder::cancel); WorkoutSoundPlayer.setVolume(1.0) }

  private fun record(owner: String, ms: Int): Any? {
    assertEquals(mapOf("status" to "recording", "durationMs" to 0), call("startSoundRecording", owner))
    // Idles 100 ms past the wanted length before the file and duration are put in place.
    idle(ms + 100L)
    draft.writeBytes(ByteArray(9))
    // Stopping reports the duration registered for the draft's path, such as 250 or 2500.
    ShadowMediaMetadataRetriever.addMetadata(draft.path, METADATA_KEY_DURATION, "$ms")
    return call("stopSoundRecording", owner)
  }
  private fun saved() = record("owner-1", 2500).let { call("saveSoundRecording", "owner-1", "Whistle") as Map<*, *> }

  @Test fun setAlertVolume() {
    assertNull(call("setAlertVolume", 0.4))
    call("previewSound", "ping")
    // The volume 0.4 shows on the next player created.
    assertEquals(0.4f, players.last().leftVolume)
    fails("Choose a volume from 0 to 100%.", call("setAlertVolume", 1.5))
  }

  @Test fun previewSound() {
    // The bundled chime is copied to this file before playing; deleting it first makes the first
    // preview do the copy.
    val copy = File((field(WorkoutSoundPlayer, "context").get(null) as Context).noBackupFilesDir, "WorkoutSoundAssets/chime.wav").apply { delete() }
    assertNull(call("previewSound", "chime"))
    played(copy)
    copy.setLastModified(1000)
    call("previewSound", "chime")
    // A second preview leaves the copy untouched, keeping modification time 1000, ends the first
    // player and starts a new one.
    assertEquals(listOf(1000L, END, STARTED), listOf(copy.lastModified()) + players.map { it.state })
    fails("The workout sound is unavailable in this build.", call("previewSound", "nope"))
  }

  @Test fun previewSpokenHeartAlert() {
    // Resetting the speech state to 0 makes the next alert create a new TextToSpeech.
    field(WorkoutSoundPlayer, "ttsState").setInt(null, 0)
    assertNull(call("previewSpokenHeartAlert", 150.0))
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Nothing is spoken until the engine reports a successful init and the looper runs the queued
    // text.
    assertNull(tts.lastSpokenText)
    tts.onInitListener.onInit(TextToSpeech.SUCCESS); idle(0)
    assertEquals("150 heart rate reached.", tts.lastSpokenText)
    // 300 lies outside 40 to 240 bpm.
    fails("Choose a whole-number heart rate from 40 to 240 bpm.", call("previewSpokenHeartAlert", 300.0))
  }

  @Test fun recordYourOwnSound() {
    app.denyPermissions(RECORD_AUDIO)
    assertEquals("microphone_denied", (call("startSoundRecording", "owner-1") as Rejection).code)
    app.grantPermissions(RECORD_AUDIO)
    // 250 ms is too short and leaves the recorder idle with a notice; 2500 ms ends ready.
    assertEquals(mapOf("status" to "idle", "durationMs" to 250, "notice" to "That was too short. Record at least a moment of sound."), record("owner-1", 250))
    assertEquals(mapOf("status" to "ready", "durationMs" to 2500), record("owner-1", 2500))
    assertNull(call("previewSoundRecording", "owner-1"))
    played(draft)
    val s = call("saveSoundRecording", "owner-1", "Whistle") as Map<*, *>
    // The saved sound gets a valid library id, the given name and the draft's duration.
    assertEquals(listOf(true, "Whistle", 2500), listOf(RecordedSoundLibrary.validID(s["id"] as String), s["name"], s["durationMs"]))
    call("startSoundRecording", "owner-1"); idle(1200)
    assertEquals(mapOf("status" to "recording", "durationMs" to 1200), call("soundRecordingStatus", "owner-1"))
    val d = draft
    assertNull(call("cancelSoundRecording", "owner-1"))
    // Cancelling deletes the draft and returns the status to idle at 0 ms.
    assertEquals(listOf(none, false), listOf(call("soundRecordingStatus", "owner-1"), d.exists()))
  }

  @Test fun promiseTakingForms() {
    val s = saved()
    // Each promise class must answer as its named call does.
    assertTrue(s in b.settle(ListRecordedSoundsPromise(), "owner-1") as List<*>)
    call("startSoundRecording", "owner-1"); idle(1300)
    assertEquals(mapOf("status" to "recording", "durationMs" to 1300), b.settle(WorkoutSoundStatusPromise(), "owner-1"))
    draft.writeBytes(ByteArray(9))
    ShadowMediaMetadataRetriever.addMetadata(draft.path, METADATA_KEY_DURATION, "1300")
    assertEquals(mapOf("status" to "ready", "durationMs" to 1300), b.settle(StopWorkoutSoundPromise(), "owner-1"))
    assertNull(b.settle(PreviewWorkoutSoundPromise(), "owner-1"))
    played(draft)
    assertNull(b.settle(CancelWorkoutSoundPromise(), "owner-1"))
    assertEquals(none, call("soundRecordingStatus", "owner-1"))
    field(WorkoutSoundPlayer, "ttsState").setInt(null, 0)
    assertNull(b.settle(SpeakHeartAlertPromise(), 150))
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS); idle(0)
    assertEquals("150 heart rate reached.", tts.lastSpokenText)
  }

  @Test fun recordedSounds() {
    val s = saved(); val id = s["id"] as String
    fun listed() = s in call("listRecordedSounds", "owner-1") as List<*>
    // Sounds are listed per owner: owner-2 sees none of owner-1's.
    assertEquals(listOf(true, emptyList<Any>()), listOf(listed(), call("listRecordedSounds", "owner-2")))
    val file = RecordedSoundLibrary.audioFile("owner-1", id)
    assertNull(call("previewRecordedSound", "owner-1", id))
    played(file)
    assertNull(call("stopSoundPreview"))
    // stopSoundPreview ends the playing player.
    assertEquals(END, players.last().state)
    assertNull(call("deleteRecordedSound", "owner-1", id))
    // Deleting removes the sound from the list and its file from disk.
    assertEquals(listOf(false, false), listOf(listed(), file.exists()))
  }

  @Test fun refusedDuringAWorkout() {
    val id = saved()["id"]
    mockkObject(HealthConnectClient.Companion)
    every { HealthConnectClient.getOrCreate(any(), any()) } returns FakeHealthConnectClient()
    // The recorder's cached Health client is cleared so start uses the fake.
    field(WorkoutRecorder, "health").set(null, null)
    try {
      // The workout's alert uses the saved sound, which locks it against deletion.
      call("start", "t8", "run", listOf(mapOf("bpm" to 150.0, "sound" to id, "owner" to "owner-1")))
      assertEquals(Rejection("workout_active", "Finish your current workout before recording a new sound."), call("startSoundRecording", "owner-1"))
      fails("This sound is used by your current workout. Choose another sound there first.", call("deleteRecordedSound", "owner-1", id))
    } finally { call("finish", "t8", false); unmockkAll() }
    // Once the workout is finished the sound can be deleted.
    assertNull(call("deleteRecordedSound", "owner-1", id))
  }

  @Test fun busyOwnershipAndPlayerRefusal() {
    // owner-1's start is only begun, not awaited, yet owner-2 is already refused.
    val first = b.start("VelneRixWorkout.startSoundRecording", "owner-1")
    assertEquals("recording_busy", (call("startSoundRecording", "owner-2") as Rejection).code)
    b.await(first); idle(600)
    // Playing a sound or previewing a spoken alert is refused while recording.
    fails("Stop recording before playing a sound.", call("previewSound", "ping"))
    fails("Stop recording before previewing an alert.", call("previewSpokenHeartAlert", 150.0))
    // owner-2's stop and cancel leave owner-1's recording alone; it still stops as ready.
    assertEquals(none, call("stopSoundRecording", "owner-2"))
    call("cancelSoundRecording", "owner-2")
    ShadowMediaMetadataRetriever.addMetadata(draft.path, METADATA_KEY_DURATION, "600")
    assertEquals("ready", (call("stopSoundRecording", "owner-1") as Map<*, *>)["status"])
    // Another owner cannot save owner-1's draft.
    fails("Stop and preview your recording before saving.", call("saveSoundRecording", "owner-2", "Mine"))
    val d = draft
    call("startSoundRecording", "owner-2")
    // owner-2 starting a recording deletes owner-1's ready draft and returns owner-1 to idle.
    assertEquals(listOf(false, none), listOf(d.exists(), call("soundRecordingStatus", "owner-1")))
  }
}
