/*
 * Passes args[0], cast to String, to WorkoutSoundRecorder.cancel and returns nothing; a missing or
 * non-String argument throws.
 */
package ca.velnerix.workout

class CancelWorkoutSoundArgs : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    WorkoutSoundRecorder.cancel(args[0] as String)
  }
}
