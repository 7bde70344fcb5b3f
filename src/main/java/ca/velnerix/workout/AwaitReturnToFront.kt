/*
 * Delegates to returnedToFront: suspends until the activity pauses, then resumes.
 */
package ca.velnerix.workout

import android.app.Activity

internal suspend fun awaitReturnToFront(activity: Activity) =
    WorkoutRecorder.returnedToFront(activity)
