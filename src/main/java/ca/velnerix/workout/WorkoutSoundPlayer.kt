/*
 * Plays short workout cues, either a recorded or bundled WAV through MediaPlayer or a spoken
 * heart-rate announcement through text-to-speech, while holding transient ducking audio focus.
 * Callers must call init first: without a context, bundled sounds fail and speech is marked
 * unavailable. Each public play method calls stop first, and stop releases the player, cancels the
 * utterance and abandons focus, so at most one cue is active. Engine start-up is asynchronous, so
 * a message requested early waits in pendingSpeech until speechReady runs on the main thread.
 * Completion, error and focus-loss callbacks are posted to the main looper and end in stop.
 */
package ca.velnerix.workout

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.io.File
import java.util.Locale
import java.util.UUID

object WorkoutSoundPlayer {
    /**
     * Only these names resolve to bundled assets; any other sound must be a valid recorded ID with
     * an owner.
     */
    private val builtIn = listOf("ping", "double", "chime", "bell", "pulse")
    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var context: Context? = null
    private var audio: AudioManager? = null
    private var focus: AudioFocusRequest? = null
    private var player: MediaPlayer? = null
    private var utterance: String? = null
    private var pendingSpeech: String? = null
    /**
     * Kept as a fraction from 0 to 1 and applied to each new player and utterance.
     */
    private var volume = 1f
    // -1 unavailable, 0 not started, 1 initialising, 2 ready
    private var ttsState = 0
    /**
     * Only full or transient loss stops playback; a can-duck loss is ignored, so the cue keeps
     * playing.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            main.post { stop() }
        }
    }

    fun init(context: Context) {
        // Later calls are ignored, so the first context given is kept.
        if (this.context != null) return
        this.context = context.applicationContext
        audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    private fun attributes(speech: Boolean): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(
                if (speech) AudioAttributes.CONTENT_TYPE_SPEECH else AudioAttributes.CONTENT_TYPE_SONIFICATION
            )
            .build()

    fun setVolume(value: Double) {
        // The value is a fraction, so 0.5 is accepted but 50 throws.
        if (!value.isFinite() || value < 0 || value > 1) throw soundError("Choose a volume from 0 to 100%.")
        volume = value.toFloat()
        player?.setVolume(volume, volume)
    }

    fun play(sound: String, owner: String? = null, bpm: Int? = null) {
        if (sound == "spoken") {
            // The bpm argument is required only for the spoken cue and is ignored for file sounds.
            speakHeartAlert(bpm ?: throw soundError("Choose a heart rate for the spoken alert."))
            return
        }
        val file = when {
            // Recorded IDs are checked before the built-in list, so a valid ID with an owner
            // always takes the recorded file.
            RecordedSoundLibrary.validID(sound) && owner != null ->
                RecordedSoundLibrary.audioFile(owner, sound)
            sound in builtIn -> bundled(sound)
            else -> throw soundError("The workout sound is unavailable in this build.")
        }
        playFile(file)
    }

    // Copies a bundled asset to a file once so MediaPlayer can read it by path.
    private fun bundled(sound: String): File {
        val context = context ?: throw soundError("The workout sound is unavailable in this build.")
        val directory = File(context.noBackupFilesDir, "WorkoutSoundAssets").apply { mkdirs() }
        val file = File(directory, "$sound.wav")
        // An existing non-empty copy is reused; an empty file is copied again.
        if (file.exists() && file.length() != 0L) return file
        try {
            // The asset is written to a temporary file and then renamed, so the final name is used
            // only after the copy completes.
            val temporary = File(file.parentFile, "$sound.wav.tmp")
            context.assets.open("velnerix_workout_sounds/$sound.wav").use { source ->
                temporary.outputStream().use { source.copyTo(it) }
            }
            temporary.renameTo(file)
            return file
        } catch (_: Exception) {
            throw soundError("The workout sound is unavailable in this build.")
        }
    }

    fun speakHeartAlert(bpm: Int) {
        val message = HeartRateAlertRule.announcement(bpm)
            ?: throw soundError("Choose a whole-number heart rate from 40 to 240 bpm.")
        if (WorkoutSoundRecorder.isBusy()) throw soundError("Stop recording before previewing an alert.")
        if (ttsState == -1) throw soundError("Spoken alerts are unavailable. Check text-to-speech in Android Settings.")
        // Calling stop clears any older pendingSpeech, so only the latest request waits for the
        // engine.
        stop()
        // In state 0 or 1 the message is queued; startSpeech returns at once if the engine is
        // already initialising.
        if (ttsState != 2) {
            pendingSpeech = message
            startSpeech()
        } else if (!speak(message)) {
            throw soundError("The spoken alert could not play. Check your audio output.")
        }
    }

    fun prepareSpeech() = startSpeech()

    private fun startSpeech() {
        if (ttsState != 0) return
        val context = context
        if (context == null) { ttsState = -1; return }
        ttsState = 1
        // The init callback is posted to the main looper so the speech state changes on the same
        // thread as the other methods.
        tts = TextToSpeech(context) { status -> main.post { speechReady(status == TextToSpeech.SUCCESS) } }
    }

    private fun speechReady(ok: Boolean) {
        val engine = tts
        // Failure sets the state to -1, so every later speakHeartAlert throws instead of retrying.
        if (!ok || engine == null) {
            ttsState = -1
            tts?.shutdown()
            tts = null
            pendingSpeech = null
            return
        }
        // Falls back to US English when Canadian English is missing or unsupported.
        val language = engine.setLanguage(Locale.CANADA)
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
            engine.setLanguage(Locale.US)
        }
        engine.setAudioAttributes(attributes(true))
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit
            // Callbacks are matched to the current utterance ID, so events from a flushed older
            // utterance do not stop a newer one.
            override fun onDone(id: String?) { main.post { if (id == utterance) stop() } }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { main.post { if (id == utterance) stop() } }
            override fun onStop(id: String?, interrupted: Boolean) { main.post { if (id == utterance) stop() } }
        })
        ttsState = 2
        pendingSpeech?.let {
            pendingSpeech = null
            // The result is not checked here, because there is no caller left to report a failure
            // to.
            speak(it)
        }
    }

    private fun speak(message: String): Boolean {
        val engine = tts ?: return false
        requestFocus()
        val id = UUID.randomUUID().toString()
        utterance = id
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        // QUEUE_FLUSH drops anything the engine still had queued.
        val result = engine.speak(message, TextToSpeech.QUEUE_FLUSH, params, id)
        if (result != TextToSpeech.SUCCESS) { stop(); return false }
        return true
    }

    fun playFile(file: File) {
        if (WorkoutSoundRecorder.isBusy()) throw soundError("Stop recording before playing a sound.")
        stop()
        val next = MediaPlayer()
        try {
            next.setAudioAttributes(attributes(false))
            next.setDataSource(file.path)
            next.setVolume(volume, volume)
            // The identity checks keep callbacks from a replaced player from stopping the current
            // one.
            next.setOnCompletionListener { if (player === it) stop() }
            next.setOnErrorListener { finished, _, _ -> if (player === finished) stop(); true }
            next.prepare()
            // Focus is requested only after prepare succeeds, and the player is published just
            // before start.
            requestFocus()
            player = next
            next.start()
        } catch (_: Exception) {
            if (player === next) player = null
            next.release()
            stop()
            throw soundError("The sound could not play. Check your audio output.")
        }
    }

    fun stop() {
        pendingSpeech = null
        val active = player
        // Returns early when nothing is active, but pendingSpeech is still cleared.
        if (active == null && utterance == null && focus == null) return
        player = null
        // Listeners are detached before stopping so a late callback cannot re-enter stop.
        active?.setOnCompletionListener(null)
        active?.setOnErrorListener(null)
        // MediaPlayer.stop can throw in some states, so the exception is swallowed and release
        // still runs.
        try { active?.stop() } catch (_: Exception) {}
        active?.release()
        if (utterance != null) { utterance = null; tts?.stop() }
        abandonFocus()
    }

    private fun requestFocus() {
        val manager = audio ?: return
        // Only one focus request is held; repeated cues reuse it until abandonFocus clears it.
        if (focus != null) return
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes(false))
            .setOnAudioFocusChangeListener(focusListener, main)
            .build()
        // The grant result is not checked, so playback proceeds and the request is stored either
        // way.
        manager.requestAudioFocus(request)
        focus = request
    }

    private fun abandonFocus() {
        val request = focus ?: return
        // The field is cleared first, so a second call finds nothing to abandon.
        focus = null
        audio?.abandonAudioFocusRequest(request)
    }
}
