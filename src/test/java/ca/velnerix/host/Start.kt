package ca.velnerix.host

import android.app.Activity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import ca.velnerix.stand.HttpsFileServer
import expo.modules.kotlin.Rejection
import io.mockk.every
import io.mockk.mockkObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URLClassLoader
import kotlin.system.exitProcess

/**
 * The start example: does the JavaScript app's part under Robolectric. Starts MainActivity, prints each module
 * with its functions, then runs one bridge call per input line, `Module.function [JSON array of arguments]`,
 * printing its result and every event sent, until input ends. Run by the README's start command; given the system
 * properties `stand.folder` and `stand.token`, it first serves that folder to that token at the fixed HTTPS hosts.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    // Health Connect is a host: its served fake answers where the client is got.
    mockkObject(HealthConnectClient.Companion)
    every { HealthConnectClient.getSdkStatus(any(), any()) } returns HealthConnectClient.SDK_AVAILABLE
    every { HealthConnectClient.getOrCreate(any(), any()) } returns FakeHealthConnectClient()
    val folder = System.getProperty("stand.folder").orEmpty()
    val token = System.getProperty("stand.token").orEmpty()
    if (folder.isNotEmpty() && token.isNotEmpty()) HttpsFileServer.start(File(folder), token)
    val bridge = Bridge()
    fun printEvents() = synchronized(bridge.events) {
      bridge.events.forEach { (from, event, body) -> println("event ${(from as? String) ?: from.javaClass.simpleName}.$event ${json(body)}") }
      bridge.events.clear()
    }
    bridge.host.modules.keys.forEach { println("$it: ${bridge.host.functions(it).joinToString(", ")}") }
    System.`in`.bufferedReader().forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      val args = JSONArray(line.trim().substringAfter(' ', "[]"))
      val call = bridge.start(line.trim().substringBefore(' '), *List(args.length()) { plain(args.get(it)) }.toTypedArray())
      val result = bridge.until { call.takeIf { it.done } ?: run { startOwnActivity(bridge.activity); null } }.value
      println("$line -> " + if (result is Rejection) "rejected ${result.code}: ${result.message}" else "resolved ${json(result)}")
      printEvents()
    }
    printEvents()
  }

  /** Android's part: an activity of the app that a call starts (the report viewer) is created, and destroyed once it finishes. */
  private fun startOwnActivity(activity: Activity) {
    val intent = shadowOf(activity).peekNextStartedActivity()?.takeIf { it.component?.packageName == activity.packageName } ?: return
    shadowOf(activity).nextStartedActivity
    println("started ${intent.component!!.className}")
    val started = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
    if (started.get().isFinishing) started.destroy()
  }

  /** JSON arguments as JavaScript values reach Expo: numbers as Double, objects as maps, arrays as lists. */
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is Number -> value.toDouble()
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    else -> value
  }

  private fun json(value: Any?) = JSONArray(listOf(value)).toString().removeSurrounding("[", "]")

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // Under exec:java (Maven's JVM) it runs itself again in a JVM of its own, with the settings the pom gives.
      System.getProperty("start.jvmArgs")?.let { jvmArgs ->
        val classPath = (Start::class.java.classLoader as URLClassLoader).urLs.joinToString(File.pathSeparator) { File(it.toURI()).path }
        val java = File(System.getProperty("java.home"), "bin/java").path
        exitProcess(ProcessBuilder(listOf(java) + jvmArgs.split(' ') + listOf("-cp", classPath, Start::class.java.name)).inheritIO().start().waitFor())
      }
      val result = JUnitCore().run(Start::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
