/*
 * Starts a heart rate strap scan, ignores every argument, and returns Unit.
 */
package ca.velnerix.workout

internal class HeartRateScanFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    HeartRateStrap.scan()
    return Unit
  }
}
