/*
 * Supplies the reflected KType of non-nullable String whenever invoked without arguments.
 */
package ca.velnerix.scan

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
object StringTypeCoroutine5 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
