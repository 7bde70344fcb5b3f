package ca.velnerix.workout

class SpeakHeartAlertArgs : (Array<Any?>) -> Unit {
  /**
   * args[0] must be a non-null Int; null or any other type throws ClassCastException.
   */
  override fun invoke(args: Array<Any?>) {
    WorkoutSoundPlayer.speakHeartAlert(args[0] as Int)
  }
}
