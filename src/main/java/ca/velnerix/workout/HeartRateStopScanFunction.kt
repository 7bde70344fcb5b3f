/*
 * Stops the heart rate strap scan, ignores every argument, and returns Unit.
 */
package ca.velnerix.workout

internal class HeartRateStopScanFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    HeartRateStrap.stopScan()
    return Unit
  }
}
