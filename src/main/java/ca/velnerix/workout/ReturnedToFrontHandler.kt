/*
 * Callback that, for any cause or none, posts the observer's removal to the main looper.
 */
package ca.velnerix.workout

import androidx.lifecycle.Lifecycle

internal class ReturnedToFrontHandler(
    private val lifecycle: Lifecycle,
    private val observer: ReturnedToFrontObserver,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        WorkoutRecorder.main.post(ReturnedToFrontRemover(lifecycle, observer))
    }
}
