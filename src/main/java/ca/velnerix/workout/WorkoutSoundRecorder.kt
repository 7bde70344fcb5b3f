/*
 * Records one short microphone clip at a time for a single owner and keeps it as a draft until it
 * is previewed, saved or cancelled. start checks permission asynchronously and then calls begin on
 * the main thread, which configures a MediaRecorder. A manual stop, the 10-second limit or an
 * interruption releases the recorder, and finishDraft then measures the file. Drafts under 300 ms
 * are deleted with a notice. All state lives in this object, and cancel resets it, so save and
 * preview must be called before any later start or cancel.
 */
package ca.velnerix.workout

import android.Manifest
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import java.io.File
import java.util.UUID

object WorkoutSoundRecorder {
  private val main = Handler(Looper.getMainLooper())
  var foreground = true
  private var context: Context? = null
  private var recorder: MediaRecorder? = null
  private var draft: File? = null
  private var owner: String? = null
  private var startedAt = 0L
  private var durationMs = 0
  private var requesting = false
  private var notice: String? = null
  /**
   * Each start and cancel increments this value, so a permission result carrying an older token is
   * rejected rather than acted on.
   */
  private var generation = 0

  val isRecording get() = recorder != null
  fun isBusy() = requesting || isRecording

  fun init(context: Context) { if (this.context == null) this.context = context.applicationContext }

  fun status(owner: String): Map<String, Any> {
    val owned = this.owner == owner
    if (!owned) return mapOf("status" to "idle", "durationMs" to 0)
    val current = if (isRecording) (SystemClock.elapsedRealtime() - startedAt).toInt() else durationMs
    // A finished draft counts as ready only at 300 ms or more, so a kept 250 ms draft would still
    // report idle.
    val state = if (isRecording) "recording" else if (draft == null || durationMs < 300) "idle" else "ready"
    return buildMap {
      put("status", state)
      // Elapsed time can pass the recorder's 10-second limit before the max-duration callback runs
      // on the main thread, so the reported value is capped to match.
      put("durationMs", minOf(current, 10_000))
      notice?.let { put("notice", it) }
    }
  }

  fun start(owner: String, permissions: Permissions?, promise: Promise) {
    if (requesting || isRecording) {
      promise.reject("recording_busy", "A recording is already starting or in progress.", null)
      return
    }
    if (!foreground) {
      promise.reject("recording_inactive", "Open VelneRix to record a sound.", null)
      return
    }
    // The list result is discarded; any failure rejects the call before existing state is touched.
    try { RecordedSoundLibrary.list(owner) } catch (error: Exception) {
      promise.reject("recording_failed", error.message ?: "Recording failed.", error); return
    }
    // When another owner holds the state, their draft is discarded too, because cancel always
    // proceeds when given the current owner.
    cancel(this.owner ?: owner)
    this.owner = owner; requesting = true; val token = ++generation
    // Posting to the main looper keeps every state change on one thread, whatever thread delivers
    // the permission result.
    fun finish(granted: Boolean) = main.post {
      // A newer start or a cancel invalidates this permission result
      if (token != generation) { promise.reject("recording_cancelled", "Recording cancelled.", null); return@post }
      requesting = false
      if (!granted) { promise.reject("microphone_denied", "Allow microphone access for VelneRix in Android Settings to record your own sounds.", null); return@post }
      if (!foreground) { promise.reject("recording_inactive", "Return to VelneRix and tap Record again.", null); return@post }
      try { begin(); promise.resolve(status(owner)) }
      catch (error: Exception) { cancel(owner); promise.reject("recording_failed", error.message ?: "The microphone could not start. Please try again.", error) }
    }
    if (permissions == null) { finish(false); return }
    permissions.askForPermissions({ result -> finish(result[Manifest.permission.RECORD_AUDIO]?.status == PermissionsStatus.GRANTED) }, Manifest.permission.RECORD_AUDIO)
  }

  private fun begin() {
    val appContext = context ?: throw soundError("The microphone could not start. Please try again.")
    WorkoutSoundPlayer.stop()
    val file = File(appContext.cacheDir, "bs-sound-${UUID.randomUUID()}.m4a")
    draft = file
    @Suppress("DEPRECATION")
    val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appContext) else MediaRecorder()
    try {
      next.setAudioSource(MediaRecorder.AudioSource.MIC)
      next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      next.setAudioSamplingRate(44_100); next.setAudioChannels(1); next.setAudioEncodingBitRate(64_000)
      next.setMaxDuration(10_000)
      next.setOutputFile(file.path)
      // The identity check ignores callbacks still queued from a recorder that has since been
      // released or replaced.
      next.setOnInfoListener { source, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) main.post { if (recorder === source) finished() } }
      next.setOnErrorListener { source, _, _ -> main.post { if (recorder === source) encodeError() } }
      next.prepare(); next.start()
    } catch (error: Exception) { next.release(); throw soundError("The microphone could not start. Please try again.") }
    recorder = next; startedAt = SystemClock.elapsedRealtime()
  }

  private fun release(): Boolean {
    val active = recorder ?: return false
    recorder = null
    active.setOnInfoListener(null); active.setOnErrorListener(null)
    // stop throws when no usable audio was captured, for example right after starting; a false
    // result tells stop to zero the duration.
    val saved = try { active.stop(); true } catch (error: Exception) { false }
    active.release()
    return saved
  }

  fun stop(owner: String): Map<String, Any> {
    if (this.owner != owner) return status(owner)
    // The elapsed time is only provisional; finishDraft replaces it with the duration read from
    // the file.
    if (recorder != null) { durationMs = (SystemClock.elapsedRealtime() - startedAt).toInt(); if (!release()) durationMs = 0; finishDraft() }
    return status(owner)
  }

  private fun finished() { durationMs = (SystemClock.elapsedRealtime() - startedAt).toInt(); release(); finishDraft() }

  private fun finishDraft() {
    val file = draft ?: return
    // Missing or unparsable metadata gives 0, which then drops the draft. A zero duration skips
    // the metadata read entirely.
    if (durationMs > 0) durationMs = try { MediaMetadataRetriever().run { try { setDataSource(file.path); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0 } finally { release() } } } catch (error: Exception) { 0 }
    if (durationMs < 300) { file.delete(); draft = null; notice = "That was too short. Record at least a moment of sound." }
  }

  fun interrupted(message: String) {
    val activeOwner = owner ?: return
    if (!isRecording) return
    notice = message
    stop(activeOwner)
  }

  private fun encodeError() {
    val activeOwner = owner ?: return
    cancel(activeOwner)
    // cancel cleared the owner, so it is restored here to let that owner's status still show the
    // notice, with status idle because the draft is gone.
    owner = activeOwner
    notice = "The recording could not be saved. Please record again."
  }

  fun cancel(owner: String) {
    // A cancel from a non-owner is ignored, but when nobody owns the state any caller resets it.
    if (this.owner != null && this.owner != owner) return
    generation += 1; requesting = false; release(); draft?.delete(); draft = null
    this.owner = null; durationMs = 0; notice = null
  }

  fun preview(owner: String) {
    val file = draft
    if (this.owner != owner || isRecording || durationMs < 300 || file == null) throw soundError("Record a sound first.")
    WorkoutSoundPlayer.playFile(file)
  }

  fun save(owner: String, name: String): RecordedSound {
    val file = draft
    if (this.owner != owner || isRecording || durationMs < 300 || file == null) throw soundError("Stop and preview your recording before saving.")
    val saved = RecordedSoundLibrary.save(owner, name, durationMs, file)
    // cancel deletes the draft file and clears the owner, so a second save fails with the error
    // above.
    WorkoutSoundPlayer.stop(); cancel(owner)
    return saved
  }
}
