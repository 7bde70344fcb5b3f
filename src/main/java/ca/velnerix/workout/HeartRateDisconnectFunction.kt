/*
 * Disconnects the heart rate strap, ignores every argument, and returns Unit.
 */
package ca.velnerix.workout

internal class HeartRateDisconnectFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    HeartRateStrap.disconnect()
    return Unit
  }
}
