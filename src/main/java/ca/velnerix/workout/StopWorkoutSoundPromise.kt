package ca.velnerix.workout

import expo.modules.kotlin.Promise

@Suppress("UNCHECKED_CAST")
class StopWorkoutSoundPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    // The promise itself is taken as the argument
    WorkoutSoundRecorder.stop((p2 as Any) as String)
  }
}
