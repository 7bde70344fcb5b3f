/*
 * Returns the result of WorkoutSoundRecorder.status for args[0], cast to String, without changing
 * it.
 */
package ca.velnerix.workout

class WorkoutSoundStatusArgs : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    return WorkoutSoundRecorder.status(args[0] as String)
  }
}
