/*
 * Supplies the reflected KType of non-nullable Boolean whenever invoked without arguments.
 */
package ca.velnerix.scan

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object BooleanTypeCoroutine3 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
