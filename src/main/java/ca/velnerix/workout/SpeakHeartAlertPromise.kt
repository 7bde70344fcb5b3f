package ca.velnerix.workout

import expo.modules.kotlin.Promise

class SpeakHeartAlertPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The argument comes from args; the promise is settled with the result.
    WorkoutSoundPlayer.speakHeartAlert(args[0] as Int)
    promise.resolve(null)
  }
}
