package ca.velnerix.host

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import ca.velnerix.app.MainActivity
import com.facebook.react.ReactActivity
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.Rejection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the JavaScript app's part for tests: starts MainActivity, calls `Module.function` by name and
 * returns the resolved value or an `expo.modules.kotlin.Rejection`, and collects events
 * (module name or view, event name, body).
 */
class Bridge(val activity: ReactActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
  val host: AppContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext
  val events = mutableListOf<Triple<Any, String, Any?>>()

  init {
    host.onEvent = { module, event, body -> synchronized(events) { events += Triple(module, event, body) } }
    host.onViewEvent = { view, event, body -> synchronized(events) { events += Triple(view, event, body) } }
    // FileProvider keeps its roots (the cache folder, new each test) for the whole sandbox.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
  }

  /** A call in flight: `done` once settled. */
  class Call {
    @Volatile var done = false
    @Volatile var value: Any? = null
    fun settle(result: Any?) { value = result; done = true }
  }

  fun start(function: String, vararg args: Any?) =
    Call().also { host.call(function.substringBefore('.'), function.substringAfter('.'), args.toList(), it::settle) }

  /** Runs the main looper's due tasks until [get] gives non-null (background threads have up to [ms]). */
  fun <T> until(ms: Long = 10_000, get: () -> T?): T {
    // Counted in sleeps, not read from a clock, which Robolectric may govern.
    repeat((ms / 5).toInt()) {
      shadowOf(Looper.getMainLooper()).idle()
      get()?.let { return it }
      Thread.sleep(5)
    }
    error("nothing within $ms ms")
  }

  fun await(call: Call, ms: Long = 10_000) = until(ms) { call.takeIf { it.done } }.value

  fun call(function: String, vararg args: Any?) = await(start(function, *args))

  /** Runs a promise-taking function body itself with [args]; what it settled, as [call] gives it. */
  fun settle(body: (Array<Any?>, Promise) -> Unit, vararg args: Any?) = Call().also {
    body(arrayOf(*args), object : Promise {
      override fun resolve(value: Any?) = it.settle(value)
      override fun reject(code: String, message: String?, cause: Throwable?) = it.settle(Rejection(code, message))
    })
    check(it.done) { "not settled" }
  }.value

  /** Waits until the activity starts another for a result (camera, pickers, speech...) and gives it this result. */
  fun answer(resultCode: Int, data: Intent? = null): Intent {
    val started = until { shadowOf(activity).nextStartedActivityForResult }
    shadowOf(activity).receiveResult(started.intent, resultCode, data)
    return started.intent
  }

  /** Makes module's view class (simple name) and shows it as the activity's content. */
  fun view(module: String, viewClass: String): View =
    host.createView(module, viewClass).also { activity.setContentView(it); shadowOf(Looper.getMainLooper()).idle() }

  fun callView(view: View, function: String, vararg args: Any?) =
    await(Call().also { host.callView(view, function, args.toList(), it::settle) })
}
