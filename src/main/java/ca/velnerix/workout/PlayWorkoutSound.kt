package ca.velnerix.workout

class PlayWorkoutSound : (Array<Any?>) -> Unit {
  override fun invoke(p1: Array<Any?>) {
    // Index 0 must hold a non-null String, or the cast throws ClassCastException.
    WorkoutSoundPlayer.play(p1[0] as String)
  }
}
