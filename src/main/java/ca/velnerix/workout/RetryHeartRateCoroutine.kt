/*
 * Casts the first argument to String and returns whatever WorkoutRecorder.retryHeartRate gives
 * back.
 */
package ca.velnerix.workout

import kotlinx.coroutines.CoroutineScope

internal suspend fun retryHeartRateCoroutine(scope: CoroutineScope, args: Array<Any?>): Any? {
  return WorkoutRecorder.retryHeartRate(args[0] as String)
}
