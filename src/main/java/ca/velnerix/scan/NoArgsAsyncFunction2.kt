/*
 * Ignores every element of the argument array and always returns Unit.
 */
package ca.velnerix.scan

import kotlin.Unit

class NoArgsAsyncFunction2 : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? = Unit
}
