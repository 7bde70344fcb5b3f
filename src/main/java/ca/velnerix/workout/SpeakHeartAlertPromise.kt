package ca.velnerix.workout

import expo.modules.kotlin.Promise

@Suppress("UNCHECKED_CAST")
class SpeakHeartAlertPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    // The argument comes from p1; the promise is settled with the result.
    WorkoutSoundPlayer.speakHeartAlert(p1[0] as Int)
    p2.resolve(null)
  }
}
