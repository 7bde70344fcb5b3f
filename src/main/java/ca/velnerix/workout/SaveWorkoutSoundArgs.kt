package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class SaveWorkoutSoundArgs : (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    // Needs at least two Strings; a shorter array throws ArrayIndexOutOfBoundsException.
    return WorkoutSoundRecorder.save(p1[0] as String, p1[1] as String).dictionary
  }
}
