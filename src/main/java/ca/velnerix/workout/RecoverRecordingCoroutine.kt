/*
 * Ignores the scope and arguments and returns whatever WorkoutRecorder.recover gives back.
 */
package ca.velnerix.workout

import kotlinx.coroutines.CoroutineScope

internal suspend fun recoverRecordingCoroutine(scope: CoroutineScope, args: Array<Any?>): Any? {
  return WorkoutRecorder.recover()
}
