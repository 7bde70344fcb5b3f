/*
 * Runnable that unregisters the observer from the lifecycle when run, posted by
 * ReturnedToFrontHandler.
 */
package ca.velnerix.workout

import androidx.lifecycle.Lifecycle

internal class ReturnedToFrontRemover(
    private val lifecycle: Lifecycle,
    private val observer: ReturnedToFrontObserver,
) : Runnable {
    override fun run() {
        lifecycle.removeObserver(observer)
    }
}
