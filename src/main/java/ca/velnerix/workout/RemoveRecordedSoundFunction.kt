/*
 * Removes a recorded sound unless the current workout still uses it. If the workout uses it, the
 * call throws a sound_failed CodedException and nothing is stopped or removed. Otherwise playback
 * stops first, then the sound is removed, and the call returns Unit.
 */
package ca.velnerix.workout

import expo.modules.kotlin.exception.CodedException

internal class RemoveRecordedSoundFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    if (WorkoutRecorder.usesSound(args[1] as String, args[0] as String)) {
      throw CodedException(
          "sound_failed",
          "This sound is used by your current workout. Choose another sound there first.",
          null,
      )
    }
    WorkoutSoundPlayer.stop()
    RecordedSoundLibrary.remove(args[0] as String, args[1] as String)
    return Unit
  }
}
