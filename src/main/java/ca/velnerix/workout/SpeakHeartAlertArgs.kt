package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class SpeakHeartAlertArgs : (Array<Any?>) -> Unit {
  /**
   * p1[0] must be a non-null Int; null or any other type throws ClassCastException.
   */
  override fun invoke(p1: Array<Any?>) {
    (p1[0] as Int).let { WorkoutSoundPlayer.speakHeartAlert(it) }
  }
}
