// Stands in for Expo's module runtime (expo-modules-core): Module and the ModuleDefinition DSL the modules are written in.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /**
   * The event goes to the host's AppContext.onEvent with the module's name; no JavaScript listener
   * receives it here.
   */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this, name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** What modules and views both declare: events and functions (a view function gets the view first). */
open class DefinitionBuilder {
  val functions = LinkedHashMap<String, AsyncFunctionBuilder>()
  val events = mutableListOf<String>()

  fun Events(vararg names: String) { events += names }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name).also { functions[name] = it }

  // The overloads with arguments are member extensions, so that a lambda without parameters takes this member.
  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
    AsyncFunction(name).define(listOf()) { body() }

  inline fun <R, reified P0> DefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    AsyncFunction(name).define(listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> DefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    AsyncFunction(name).define(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> DefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    AsyncFunction(name).define(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> DefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) = AsyncFunction(name).define(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}

class ModuleDefinitionData : DefinitionBuilder() {
  var moduleName = ""
  val constants = LinkedHashMap<String, () -> Any?>()
  val hooks = HashMap<String, () -> Unit>()
  var contracts: AppContextActivityResultCaller.() -> Unit = {}
  val views = LinkedHashMap<String, ViewDefinition<*>>()

  fun Name(name: String) { moduleName = name }

  fun Constant(name: String, body: () -> Any?) { constants[name] = body }

  inline fun <R> Function(name: String, crossinline body: () -> R) =
    AsyncFunction(name).define(listOf()) { body() }.apply { sync = true }

  /**
   * Function here takes at most one argument, and AsyncFunction at most four; Expo's own overloads
   * take more.
   */
  inline fun <R, reified P0> ModuleDefinitionData.Function(name: String, crossinline body: (P0) -> R) =
    AsyncFunction(name).define(listOf(typeOf<P0>())) { body(it[0] as P0) }.apply { sync = true }

  fun OnCreate(body: () -> Unit) { hooks["create"] = body }

  fun OnDestroy(body: () -> Unit) { hooks["destroy"] = body }

  fun OnActivityEntersForeground(body: () -> Unit) { hooks["foreground"] = body }

  fun OnActivityEntersBackground(body: () -> Unit) { hooks["background"] = body }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) { contracts = body }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    views[viewClass.java.simpleName] = ViewDefinition(viewClass.java).apply(body)
  }
}

/** A view: made with (Context, AppContext); props set by name, converted by their type. */
class ViewDefinition<T : View>(val viewClass: Class<T>) : DefinitionBuilder() {
  val props = LinkedHashMap<String, Pair<KType, (T, Any?) -> Unit>>()

  /**
   * A prop value reaches body only as AppContext converts it: an Int, a Double, a Color, or the
   * value itself when it is already a P. Expo also builds records and enums from JavaScript
   * objects and strings.
   */
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = typeOf<P>() to { view, value -> body(view, value as P) }
  }
}
