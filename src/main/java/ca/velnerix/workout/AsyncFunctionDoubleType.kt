/*
 * Returns the reflected Kotlin KType for Double each time it is invoked.
 */
package ca.velnerix.workout

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionDoubleType : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
