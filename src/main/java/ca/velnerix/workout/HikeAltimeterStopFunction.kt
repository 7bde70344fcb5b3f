/*
 * Stops the hike altimeter, ignores every argument, and returns Unit.
 */
package ca.velnerix.workout

internal class HikeAltimeterStopFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    HikeAltimeter.stop()
    return Unit
  }
}
