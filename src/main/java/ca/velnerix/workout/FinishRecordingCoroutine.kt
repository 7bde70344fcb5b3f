/*
 * Casts the first two arguments to String and Boolean and returns whatever WorkoutRecorder.finish
 * gives back.
 */
package ca.velnerix.workout

import kotlinx.coroutines.CoroutineScope

internal suspend fun finishRecordingCoroutine(scope: CoroutineScope, args: Array<Any?>): Any? {
  return WorkoutRecorder.finish(
      args[0] as String,
      args[1] as Boolean,
  )
}
