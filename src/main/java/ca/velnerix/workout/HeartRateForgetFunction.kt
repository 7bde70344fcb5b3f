/*
 * Makes the heart rate strap forgotten, ignores every argument, and returns Unit.
 */
package ca.velnerix.workout

internal class HeartRateForgetFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    HeartRateStrap.forget()
    return Unit
  }
}
