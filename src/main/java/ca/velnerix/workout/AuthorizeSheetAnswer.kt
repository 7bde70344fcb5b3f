/*
 * Launches the sheet with a copy of requested and returns its granted set.
 */
package ca.velnerix.workout

import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher

internal suspend fun answerSheet(
    sheet: AppContextActivityResultLauncher<HashSet<String>, Set<String>>,
): Set<String> = sheet.launch(HashSet(WorkoutRecorder.requested))
