package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class PlayWorkoutSoundWithNameArgs : (Array<Any?>) -> Unit {
  override fun invoke(p1: Array<Any?>) {
    // Index 1 is passed first and index 0 second; keep this swap when changing arguments.
    WorkoutSoundPlayer.play(p1[1] as String, p1[0] as String)
  }
}
