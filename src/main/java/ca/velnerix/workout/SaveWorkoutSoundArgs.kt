/*
 * Calls WorkoutSoundRecorder.save with args[0] and args[1] in that order and returns the
 * dictionary of its result.
 */
package ca.velnerix.workout

class SaveWorkoutSoundArgs : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    return WorkoutSoundRecorder.save(args[0] as String, args[1] as String).dictionary
  }
}
