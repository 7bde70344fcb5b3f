package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class CancelWorkoutSoundArgs : (Array<Any?>) -> Unit {
  override fun invoke(p1: Array<Any?>) {
    // Returns Unit, so nothing from cancel is passed back to the caller.
    WorkoutSoundRecorder.cancel(p1[0] as String)
  }
}
