/*
 * Races the permission sheet against the user coming back to the activity, passes the first result
 * to authorizeSheetSelected or authorizeBackReturned, then cancels the wait still pending together
 * with every other child of the receiving scope.
 */
package ca.velnerix.workout

import android.app.Activity
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.selects.select

internal suspend fun CoroutineScope.authorize(
    sheet: AppContextActivityResultLauncher<HashSet<String>, Set<String>>,
    activity: Activity,
) {
    // Answer or leave, whichever happens first.
    val answer = async { answerSheet(sheet) }
    val leave = async { awaitReturnToFront(activity) }
    select<Unit> {
        answer.onAwait { authorizeSheetSelected(it) }
        leave.onAwait { authorizeBackReturned(it) }
    }
    coroutineContext.cancelChildren()
}
