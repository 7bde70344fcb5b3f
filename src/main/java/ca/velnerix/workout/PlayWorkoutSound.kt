/*
 * Passes args[0], cast to String, to WorkoutSoundPlayer.play and returns nothing.
 */
package ca.velnerix.workout

class PlayWorkoutSound : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    WorkoutSoundPlayer.play(args[0] as String)
  }
}
