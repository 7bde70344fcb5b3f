/*
 * Stops workout sound playback, ignores every argument, and returns Unit.
 */
package ca.velnerix.workout

internal class WorkoutSoundStopFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    WorkoutSoundPlayer.stop()
    return Unit
  }
}
