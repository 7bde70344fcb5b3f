package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class WorkoutSoundStatusArgs : (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    // Returns the recorder's status unchanged for the String at index 0.
    return WorkoutSoundRecorder.status(p1[0] as String)
  }
}
