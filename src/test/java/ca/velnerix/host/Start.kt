package ca.velnerix.host

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import expo.modules.kotlin.Rejection
import io.mockk.every
import io.mockk.mockkObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start example: does the JavaScript app's part under Robolectric. Starts MainActivity, prints each module
 * with its functions, then runs one bridge call per input line, `Module.function [JSON array of arguments]`,
 * printing its result and every event sent, until input ends. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    // Health Connect is a host: its served fake answers where the client is got.
    mockkObject(HealthConnectClient.Companion)
    every { HealthConnectClient.getSdkStatus(any(), any()) } returns HealthConnectClient.SDK_AVAILABLE
    every { HealthConnectClient.getOrCreate(any(), any()) } returns FakeHealthConnectClient()
    val bridge = Bridge()
    fun printEvents() = synchronized(bridge.events) {
      bridge.events.forEach { (from, event, body) -> println("event ${(from as? String) ?: from.javaClass.simpleName}.$event ${json(body)}") }
      bridge.events.clear()
    }
    bridge.host.modules.keys.forEach { println("$it: ${bridge.host.functions(it).joinToString(", ")}") }
    System.`in`.bufferedReader().forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      val args = JSONArray(line.trim().substringAfter(' ', "[]"))
      val result = bridge.call(line.trim().substringBefore(' '), *List(args.length()) { plain(args.get(it)) }.toTypedArray())
      println("$line -> " + if (result is Rejection) "rejected ${result.code}: ${result.message}" else "resolved ${json(result)}")
      printEvents()
    }
    printEvents()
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
      val result = JUnitCore().run(Start::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
