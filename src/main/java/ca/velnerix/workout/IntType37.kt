/*
 * Returns the reflected Kotlin type of non-null Int on every call.
 */
package ca.velnerix.workout

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class IntType37 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
