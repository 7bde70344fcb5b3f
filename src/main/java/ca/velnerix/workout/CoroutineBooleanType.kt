/*
 * Returns the reflected Kotlin KType for Boolean each time it is invoked.
 */
package ca.velnerix.workout

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object CoroutineBooleanType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
