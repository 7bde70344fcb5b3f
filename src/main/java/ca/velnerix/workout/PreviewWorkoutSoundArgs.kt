/*
 * Passes args[0], cast to String, to WorkoutSoundRecorder.preview and returns nothing.
 */
package ca.velnerix.workout

class PreviewWorkoutSoundArgs : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    WorkoutSoundRecorder.preview(args[0] as String)
  }
}
