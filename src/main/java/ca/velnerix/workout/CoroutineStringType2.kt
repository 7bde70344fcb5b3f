/*
 * Returns the reflected Kotlin KType for String each time it is invoked.
 */
package ca.velnerix.workout

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object CoroutineStringType2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
