/*
 * Receives authorize's return-to-screen outcome; its body takes no action.
 */
package ca.velnerix.workout

internal suspend fun authorizeBackReturned(
    returned: Unit,
) {
}
