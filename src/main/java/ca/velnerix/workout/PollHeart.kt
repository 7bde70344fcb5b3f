/*
 * Reads heart rate once, ignoring failures but rethrowing cancellation; always clears polling,
 * then evaluates alerts and persists only if that workout is still current.
 */
package ca.velnerix.workout

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun pollHeart(id: String) {
    try {
        WorkoutRecorder.readHeart(id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed read is ignored.
    } finally {
        WorkoutRecorder.polling = false
    }
    if (WorkoutRecorder.id == id) {
        WorkoutRecorder.evaluateAlerts()
        WorkoutRecorder.persist()
    }
}
