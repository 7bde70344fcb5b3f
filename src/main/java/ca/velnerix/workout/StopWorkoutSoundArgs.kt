package ca.velnerix.workout

class StopWorkoutSoundArgs : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    // Returns stop's result directly; args[0] must be a non-null String.
    return WorkoutSoundRecorder.stop(args[0] as String)
  }
}
