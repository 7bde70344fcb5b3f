// Stands in for Expo's module runtime (expo-modules-core): a function definition, its queue and the `Coroutine` infix.
package expo.modules.kotlin.functions

import kotlin.reflect.KType
import kotlin.reflect.typeOf

enum class Queues { MAIN }

/** One function: its argument types (the host converts JS values by them) and its body over the converted arguments. */
class AsyncFunctionBuilder(val name: String) {
  var types: List<KType> = emptyList()
  var body: suspend (Array<Any?>) -> Any? = {}
  var sync = false
  var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Without arguments: a member, so that a lambda without parameters takes it over the overloads below. */
  inline infix fun <R> Coroutine(crossinline body: suspend () -> R) = define(listOf()) { body() }

  fun define(types: List<KType>, body: suspend (Array<Any?>) -> Any?) = apply { this.types = types; this.body = body }
}

inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) =
  define(listOf(typeOf<P0>())) { body(it[0] as P0) }

inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0, P1) -> R) =
  define(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

inline infix fun <R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(
  crossinline body: suspend (P0, P1, P2) -> R
) = define(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
