package ca.velnerix.workout

import expo.modules.kotlin.Promise

@Suppress("UNCHECKED_CAST")
class WorkoutSoundStatusPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    // The argument comes from p1; the promise is settled with the result.
    p2.resolve(WorkoutSoundRecorder.status(p1[0] as String))
  }
}
