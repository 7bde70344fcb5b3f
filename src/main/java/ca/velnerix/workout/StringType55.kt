/*
 * Returns the reflected Kotlin type of non-null String on every call.
 */
package ca.velnerix.workout

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class StringType55 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
