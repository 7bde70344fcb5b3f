/*
 * Ignores every argument and returns the heart rate strap status unchanged.
 */
package ca.velnerix.workout

internal class HeartRateStatusFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    return HeartRateStrap.status()
  }
}
