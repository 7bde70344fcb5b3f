// Stands in for Expo's module runtime (expo-modules-core): AppContext, and the host's part that Expo and
// React Native play in the app: it makes the modules listed in expo-module.config.json, runs their lifecycle
// blocks, calls their functions by name with JavaScript values, hands on their events and makes their views.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A call's rejection as JavaScript sees it. */
data class Rejection(val code: String, val message: String?)

class AppContext(private val activity: ComponentActivity) {
  val currentActivity: Activity? = activity
  val reactContext: Context? = activity.applicationContext

  /** Answers from the app's current grant state (a test grants with Robolectric), always via the main looper. */
  val permissions: Permissions? = object : Permissions {
    private fun granted(permission: String) =
      activity.applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    override fun hasGrantedPermissions(vararg permissions: String) = permissions.all(::granted)

    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
      Handler(Looper.getMainLooper()).post {
        responseListener.onResult(permissions.associateWith {
          PermissionsResponse(if (granted(it)) PermissionsStatus.GRANTED else PermissionsStatus.DENIED, true)
        })
      }
    }
  }

  /** Module name to module and its definition, in the order of expo-module.config.json. */
  val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  /** Receives (module name, event name, body) for every module event. */
  var onEvent: (String, String, Any?) -> Unit = { _, _, _ -> }
  /** Receives (view, event name, body) for every view event. */
  var onViewEvent: (View, String, Any?) -> Unit = { _, _, _ -> }
  private val scope = CoroutineScope(SupervisorJob())

  fun create() {
    val config = JSONObject(AppContext::class.java.getResource("/expo-module.config.json")!!.readText())
    val names = config.getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.moduleName] = module to definition
    }
    hook("create")
    modules.forEach { (name, it) -> it.second.contracts(AppContextActivityResultCaller(activity, name)) }
  }

  /** Runs each module's OnCreate, OnDestroy, OnActivityEntersForeground or ...Background block. */
  fun hook(event: String) {
    modules.values.forEach { it.second.hooks[event]?.invoke() }
    if (event == "destroy") scope.cancel()
  }

  fun emit(module: Module, event: String, body: Any?) =
    onEvent(modules.entries.first { it.value.first === module }.key, event, body)

  fun functions(module: String) = modules.getValue(module).second.functions.keys.toList()

  fun constant(module: String, name: String) = modules.getValue(module).second.constants.getValue(name)()

  /** Calls module.function with JavaScript values; settle gets the resolved value or a Rejection. */
  fun call(module: String, function: String, args: List<Any?>, settle: (Any?) -> Unit) {
    val f = modules[module]?.second?.functions?.get(function)
      ?: return settle(Rejection("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function."))
    run(f, args, settle)
  }

  fun createView(module: String, viewClass: String, context: Context = activity): View =
    modules.getValue(module).second.views.getValue(viewClass).viewClass
      .getConstructor(Context::class.java, AppContext::class.java).newInstance(context, this)

  fun setProp(view: View, name: String, value: Any?) {
    val (type, set) = definition(view).props.getValue(name)
    set(view, convert(value, type, 0))
  }

  fun callView(view: View, function: String, args: List<Any?>, settle: (Any?) -> Unit) =
    run(definition(view).functions.getValue(function), listOf(view) + args, settle)

  @Suppress("UNCHECKED_CAST")
  private fun definition(view: View) =
    modules.values.firstNotNullOf { it.second.views[view.javaClass.simpleName] } as ViewDefinition<View>

  /**
   * A Function runs at once on the caller's thread; an AsyncFunction on the main looper with runOnQueue(MAIN),
   * else on a background thread, as Expo runs them. A last Promise parameter gets the call's promise;
   * otherwise the returned value resolves it. A thrown CodedException rejects with its code, others with ERR_UNEXPECTED.
   */
  private fun run(f: AsyncFunctionBuilder, args: List<Any?>, settle: (Any?) -> Unit) {
    val once = AtomicBoolean()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        if (once.compareAndSet(false, true)) settle(plain(value))
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        if (once.compareAndSet(false, true)) settle(Rejection(code, message))
      }
    }
    val dispatcher = if (f.sync) Dispatchers.Unconfined else if (f.queue == Queues.MAIN) Dispatchers.Main else Dispatchers.IO
    scope.launch(dispatcher) {
      try {
        val values = f.types.mapIndexed { i, type ->
          if (type.classifier == Promise::class) promise else convert(args.getOrNull(i), type, i)
        }
        val result = f.body(values.toTypedArray())
        if (f.types.lastOrNull()?.classifier != Promise::class) promise.resolve(result)
      } catch (e: Throwable) {
        promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e)
      }
    }
  }

  private fun plain(value: Any?): Any? = when (value) {
    Unit -> null
    is Result<*> -> plain(value.getOrNull())
    else -> value
  }

  /** JS numbers come as Double (an Int takes a whole one); a colour as an ARGB number or "#rrggbb" text. */
  private fun convert(value: Any?, type: KType, index: Int): Any? {
    if (value == null && type.isMarkedNullable) return null
    val c = type.classifier as? KClass<*>
    return when {
      value == null -> null
      c == Int::class -> (value as? Number)?.toDouble()?.takeIf { it % 1.0 == 0.0 }?.toInt()
      c == Double::class -> (value as? Number)?.toDouble()
      c == Color::class && value is Number -> Color.valueOf(value.toLong().toInt())
      c == Color::class && value is String -> runCatching { Color.valueOf(Color.parseColor(value)) }.getOrNull()
      c == null || c.javaObjectType.isInstance(value) -> value
      else -> null
    } ?: throw CodedException("ERR_ARGUMENT_CAST", "Argument $index: $value can't be cast to $type.")
  }
}
