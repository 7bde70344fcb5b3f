package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class PreviewWorkoutSoundArgs : (Array<Any?>) -> Unit {
  override fun invoke(p1: Array<Any?>) {
    // Returns Unit; preview's result, if any, is discarded here.
    WorkoutSoundRecorder.preview(p1[0] as String)
  }
}
