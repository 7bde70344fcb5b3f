/*
 * Drives the VelneRixWorkout bridge functions for heart rate straps, the barometric altimeter,
 * place search and sound recording inside Robolectric, calling each by name through a Bridge built
 * on a fully set-up MainActivity. The strap tests play the Bluetooth side by hand: they fire scan
 * results and GATT callbacks on shadow objects, then read strapStatus or the onStrapChange and
 * onStrapFound events the bridge has collected. Time rules such as the scan limit, the lost-strap
 * timeout, retry delays and altimeter windows are reached by idling the main looper by exact
 * millisecond amounts. Each test starts with scan and connect granted, the adapter on and no
 * remembered strap.
 */
package ca.velnerix.workout

import android.Manifest.permission.*
import android.bluetooth.*
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE
import android.hardware.*
import android.location.*
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import ca.velnerix.app.MainActivity
import ca.velnerix.host.Bridge
import expo.modules.kotlin.Rejection
import java.time.Duration
import java.util.Locale
import java.util.UUID
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

// HikeAltimeter is instrumented: its clock is the looper's.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ca.velnerix.workout.HikeAltimeter"])
class WorkoutDevicesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val a = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val b = Bridge(a.get())
  private val bt = BluetoothAdapter.getDefaultAdapter()
  private val id = "AA:BB:CC:DD:EE:FF"
  // Calls a module function under the VelneRixWorkout prefix and returns what the bridge answers:
  // a plain value, a map or a Rejection.
  private fun w(f: String, vararg args: Any?) = b.call("VelneRixWorkout.$f", *args)
  // Lets any result be indexed like a map; anything that is not a Map, null included, throws
  // instead of yielding null.
  private operator fun Any?.get(k: String): Any? = (this as Map<String, *>)[k]
  private fun status() = w("strapStatus") as Map<*, *>
  private fun state() = status()["state"]
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  // Expands a 16-bit assigned number onto the Bluetooth base UUID, so uuid(0x2a37) is the Heart
  // Rate Measurement characteristic.
  private fun uuid(n: Int) = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(n))
  // Events are triples whose second element is the name and third the payload; the list is
  // filtered while holding its monitor and keeps arrival order.
  private fun events(name: String) = synchronized(b.events) { b.events.filter { it.second == name }.map { it.third } }

  @Before fun ready() { shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT); shadowOf(bt).setEnabled(true); w("forgetStrap") }

  @Test fun strapStatusAndItsOrder() {
    for (f in listOf(true, false)) { shadowOf(app.packageManager).setSystemFeature(FEATURE_BLUETOOTH_LE, f); assertEquals(f, w("strapAvailable")) }
    assertEquals(mapOf("state" to "idle"), status())
    // Each condition is added on top of the earlier ones, so every expected state outranks those
    // before it: unsupported over unauthorized over poweredOff.
    shadowOf(bt).setEnabled(false)
    assertEquals("poweredOff", state())
    shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
    assertEquals("unauthorized", w("requestStrapPermission")["state"])
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals("unsupported", state())
  }

  @Test fun scanFindsStrapsOnceAndEnds() {
    w("scanStraps")
    idle(29_999); assertEquals("searching", state())
    idle(1); assertEquals("idle", state())
    w("scanStraps")
    val dev = bt.getRemoteDevice(id).also { shadowOf(it).setName("H10") }
    // The same device arrives twice on the single scan callback, yet only one onStrapFound event
    // with id, name and RSSI may be sent.
    repeat(2) { shadowOf(bt.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(dev, null, -60, 0)) }
    w("stopStrapScan")
    assertEquals(listOf(mapOf("id" to id, "name" to "H10", "rssi" to -60)), events("onStrapFound"))
    // takeLast(4) skips change events from setup, leaving two search cycles: one that timed out
    // after 30 s and one stopped by hand.
    assertEquals(listOf("searching", "idle", "searching", "idle"), events("onStrapChange").map { it["state"] }.takeLast(4))
  }

  @Test fun connectedStrapReadsThenIsLost() {
    assertEquals(Rejection("strap_missing", "Choose your strap again."), w("connectStrap", "AA:BB"))
    // A notify-only measurement characteristic (property 16) with the 0x2902 client configuration
    // descriptor, and a readable (property 2) battery level of 87.
    val hrm = BluetoothGattCharacteristic(uuid(0x2a37), 16, 0).apply { addDescriptor(BluetoothGattDescriptor(uuid(0x2902), 0)) }
    val level = BluetoothGattCharacteristic(uuid(0x2a19), 2, 1).apply { value = byteArrayOf(87) }
    val d = shadowOf(bt.getRemoteDevice(id)).apply { setName("H10") }
    assertEquals("connecting", w("connectStrap", id)["state"])
    val g = d.bluetoothGatts.last()
    val sg = shadowOf(g)
    listOf(0x180d to hrm, 0x180f to level).forEach { (s, c) -> sg.addDiscoverableService(BluetoothGattService(uuid(s), 0).apply { addCharacteristic(c) }) }
    val cb = sg.gattCallback
    cb.onConnectionStateChange(g, 0, 2)
    // Flags 6 mark sensor contact as supported and detected with an 8-bit rate of 72; idle(0) runs
    // what this posts to the main looper.
    cb.onCharacteristicChanged(g, hrm, byteArrayOf(6, 72)); idle(0)
    val on = mapOf("state" to "connected", "id" to id, "name" to "H10", "bpm" to 72.0, "contact" to true, "battery" to 87)
    assertEquals(on, status() - "at")
    cb.onCharacteristicChanged(g, hrm, byteArrayOf(4, 90)) // contact lost: not taken
    // That frame only turns contact false and leaves bpm at 72; with no accepted reading for 10 s
    // the state becomes lost, and not one millisecond sooner.
    idle(9_999); assertEquals(on + ("contact" to false), status() - "at")
    idle(1); assertEquals("lost", state())
    w("disconnectStrap")
    // Disconnecting keeps the remembered id, name and battery but drops bpm, contact and at;
    // forgetting then clears everything.
    assertEquals(mapOf("state" to "idle", "id" to id, "name" to "H10", "battery" to 87), status())
    w("forgetStrap")
    assertEquals(mapOf("state" to "idle"), status())
    // dropWhile removes the leading idle events from setup and distinct collapses repeats, leaving
    // the path in order.
    assertEquals(listOf("connecting", "connected", "lost", "idle"), events("onStrapChange").map { it["state"] }.dropWhile { it == "idle" }.distinct())
  }

  @Test fun retryBackoff() {
    assertEquals("connecting", b.settle(ConnectHeartRateStrapPromise(), id)["state"])
    val gatts = shadowOf(bt.getRemoteDevice(id)).bluetoothGatts
    // Each failed attempt waits longer before the next: 2 s, 5 s, then 15 s for every later
    // attempt.
    for (delay in listOf(2_000L, 5_000, 15_000, 15_000)) {
      val n = gatts.size
      shadowOf(gatts.last()).gattCallback.onConnectionStateChange(gatts.last(), 133, 0)
      // Until the delay has fully passed the state is lost and no new GATT object exists; one
      // millisecond later a new attempt opens exactly one.
      idle(delay - 1); assertEquals(listOf("lost", n), listOf(state(), gatts.size))
      idle(1); assertEquals(listOf("connecting", n + 1), listOf(state(), gatts.size))
    }
  }

  @Test fun parseHeartRateMeasurement() {
    fun p(vararg v: Int) = HeartRateMeasurement.parse(ByteArray(v.size) { v[it].toByte() })
    // Flag bits: 0x01 a 16-bit rate, 0x06 contact, 0x08 energy, 0x10 RR intervals. Flags 0 give
    // contact null and 6 give true; in the 0x1d case the rate bytes 250,0 read as 250 and RR
    // values 1024 and 512 become 1.0 s and 0.5 s.
    assertEquals(HeartRateMeasurement(72, null, listOf()), p(0, 72))
    assertEquals(HeartRateMeasurement(72, true, listOf()), p(6, 72))
    // 16-bit, no contact, energy, RR, stray byte
    assertEquals(HeartRateMeasurement(250, false, listOf(1.0, 0.5)), p(0x1d, 250, 0, 9, 9, 0, 4, 0, 2, 9))
    // Null for a 16-bit rate of 0x012c (300), for 24, for 251 and for no bytes, so 250 is the
    // highest rate kept.
    assertEquals(List(4) { null }, listOf(p(1, 0x2c, 1), p(0, 24), p(0, 251), p()))
  }

  private val baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
  private val sm = shadowOf(app.getSystemService(SensorManager::class.java)).apply { addSensor(baro) }
  private fun hPa(p: Double) = sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro).setValues(floatArrayOf(p.toFloat())).build())
  // One sample: two readings a second apart, averaged; then a second's pause.
  private fun window(p: Double, q: Double = p) { hPa(p); idle(1_000); hPa(q); idle(1_000) }
  // Metres of pressure p above the 1013.25 hPa level: h(1013.25) is 0 and falling pressure gives a
  // climb.
  private fun h(p: Double) = SensorManager.getAltitude(1013.25f, p.toFloat()).toDouble()
  @Suppress("UNCHECKED_CAST")
  private fun snap(id: String, alt: Double? = null, at: Any? = null, acc: Double = 5.0) = w("altitudeSnapshot", id, alt, at, acc) as Map<String, Double>?
  private fun anchor(id: String, alt: Double, acc: Double = 5.0) = snap(id, alt, snap(id)!!["sampledAt"], acc)!!

  @Test fun altitudeClimbFromAGpsFix() {
    w("startAltitude", "h1", 0.0)
    window(1013.25)
    assertNull(anchor("h1", 250.0, 50.0)["altitudeM"])
    assertEquals(250.0, anchor("h1", 250.0)["altitudeM"])
    // Thirty windows each 0.04 hPa lower end at 1013.25 - 1.2 = 1012.05 hPa, about 10 m up over 60
    // s, every step small enough to be kept.
    for (i in 1..30) window(1013.25 - 0.04 * i)
    val s = snap("h1")!!
    assertEquals(250 + h(1012.05), s["altitudeM"]!!, 0.01)
    // Ascent is only counted in steps past a threshold, so the last part of the climb may not be
    // in it yet, hence the 2 m tolerance.
    assertEquals(h(1012.05), s["ascentM"]!!, 2.0)
    assertNull(snap("other"))
    w("stopAltitude")
    window(1000.0)
    assertEquals(s["sampledAt"], snap("h1")!!["sampledAt"])
    sm.removeSensor(baro)
    w("startAltitude", "h3", 0.0)
    window(1013.25)
    assertNull(snap("h3"))
  }

  @Test fun altimeterAveragingJumpsHysteresisAndGap() {
    fun r() = snap("r1")!!
    w("startAltitude", "r1", 5.0)
    window(1013.25)
    anchor("r1", 100.0)
    window(1013.0, 1012.8) // mean 1012.9: 2.9 m up
    assertEquals(100 + h(1012.9), r()["altitudeM"]!!, 0.01)
    val at = r()["sampledAt"]
    window(1010.0) // 27 m in 2 s: dropped
    assertEquals(at, r()["sampledAt"])
    window(1012.7) // +1.7 m: no gain
    // 1012.7 is 1.7 m above the last counted height, so ascent stays at 5 plus the 2.9 m step.
    assertEquals(5 + h(1012.9), r()["ascentM"]!!, 0.01)
    window(1012.6) // +2.5 m: counted
    // 1012.6 is about 2.5 m above 1012.9, past the threshold, so ascent becomes 5 m plus the whole
    // climb from 1013.25.
    assertEquals(5 + h(1012.6), r()["ascentM"]!!, 0.01)
    idle(31_000)
    window(1010.0) // after 33 s: kept, anchor dropped, no climb
    // The gap drops the GPS anchor, so altitudeM is null, and the 27 m change is neither rejected
    // nor added to ascent.
    assertEquals(listOf(null, 5 + h(1012.6)), r().let { listOf(it["altitudeM"], it["ascentM"]) })
  }

  // Answers the bounded search (ShadowGeocoder does not).
  @Implements(Geocoder::class)
  class Geo {
    companion object { var present = true; @JvmStatic @Implementation fun isPresent() = present }
    /**
     * Ignores the query, result count and bounding box and hands the listener two fixed addresses
     * at once.
     */
    @Implementation fun getFromLocationName(q: String, n: Int, a: Double, b: Double, c: Double, d: Double, l: Geocoder.GeocodeListener) =
      l.onGeocode(listOf("Lake Louise" to 51.4, "1" to 51.5).map { (name, lat) ->
        Address(Locale.US).apply { featureName = name; setAddressLine(0, "Ski Resort"); locality = "Lake Louise"; countryName = "Canada"; latitude = lat; longitude = -116.2 }
      })
  }

  @Test @Config(shadows = [Geo::class])
  fun searchDestinations() {
    fun s(q: String) = w("searchDestinations", q, 51.42, -116.18)
    val places = s("Lake Louise") as List<*>
    assertEquals(mapOf("name" to "Lake Louise", "area" to "Lake Louise, Canada", "latitude" to 51.4, "longitude" to -116.2,
      "appleId" to "51.400000,-116.200000:Lake Louise", "kind" to "Map search"), places[0])
    // The second feature name "1" is not used; its first address line becomes the name.
    assertEquals(listOf(2, "Ski Resort"), listOf(places.size, places[1]["name"]))
    assertEquals("invalid_search", (s("ab") as Rejection).code)
    Geo.present = false
    assertEquals("maps_search", (s("Lake Louise") as Rejection).code)
    Geo.present = true
  }

  @Test fun backgroundStopsASoundRecording() {
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    fun record() = w("startSoundRecording", "fg")
    assertEquals("recording", record()["status"])
    idle(2_000)
    val draft = WorkoutSoundRecorder::class.java.getDeclaredField("draft").apply { isAccessible = true }.get(null)
    ShadowMediaMetadataRetriever.addMetadata(draft.toString(), METADATA_KEY_DURATION, "2000")
    // Pausing the activity stops the recording and leaves it ready with a notice; until resume no
    // new recording may start.
    a.pause()
    assertEquals(mapOf("status" to "ready", "durationMs" to 2000, "notice" to "Recording stopped when you left VelneRix."), w("soundRecordingStatus", "fg"))
    assertEquals("recording_inactive", (record() as Rejection).code)
    a.resume()
    assertEquals("recording", record()["status"])
    w("cancelSoundRecording", "fg")
  }
}
