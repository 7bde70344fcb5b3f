/*
 * Calls WorkoutSoundPlayer.play with args[1] first and args[0] second, so the argument order is
 * reversed.
 */
package ca.velnerix.workout

class PlayWorkoutSoundWithNameArgs : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    WorkoutSoundPlayer.play(args[1] as String, args[0] as String)
  }
}
