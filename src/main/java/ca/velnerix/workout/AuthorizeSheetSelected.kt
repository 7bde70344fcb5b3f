/*
 * Receives authorize's granted set when the sheet answers first; takes no action.
 */
package ca.velnerix.workout

internal suspend fun authorizeSheetSelected(
    granted: Set<String>,
) {
}
