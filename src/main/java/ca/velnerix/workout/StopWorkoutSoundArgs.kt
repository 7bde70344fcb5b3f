package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class StopWorkoutSoundArgs : (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    // Returns stop's result directly; p1[0] must be a non-null String.
    return WorkoutSoundRecorder.stop(p1[0] as String)
  }
}
