/*
 * Resumes its continuation on the first ON_RESUME after an ON_PAUSE, then unregisters itself. The
 * left flag is needed because adding an observer to a resumed lifecycle replays ON_RESUME at once,
 * which would otherwise end the wait immediately; the isActive check skips a continuation already
 * cancelled.
 */
package ca.velnerix.workout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class ReturnedToFrontObserver internal constructor(
    private val left: Ref.BooleanRef,
    private val lifecycle: Lifecycle,
    private val done: CancellableContinuation<Unit>,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // A sheet is over once the screen has gone and come back.
        if (event == Lifecycle.Event.ON_PAUSE) left.element = true
        if (event == Lifecycle.Event.ON_RESUME && left.element) {
            lifecycle.removeObserver(this)
            if (done.isActive) done.resume(Unit)
        }
    }
}
