/*
 * Keeps a Bluetooth LE link to one heart-rate strap and reports its state and readings through
 * three callback properties set by the caller. scan lists nearby devices that advertise the
 * heart-rate service through onFound. connect stores the chosen address and name in preferences
 * and then attaches; reconnect reattaches to the stored address. Once the link is up, services are
 * discovered and measurement notifications are enabled, and the descriptor write then triggers a
 * battery read. Every value goes through handle. GATT and scan results are applied on the main
 * looper, and init must run first, because the adapter and preferences are reached through the
 * stored context.
 */
package ca.velnerix.workout

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.exception.CodedException

import java.util.UUID

// Optional Bluetooth heart-rate strap reader.
//
// This object owns ONLY the link to one strap and hands bpm readings up
// through onReading.
//
// Protocol: GATT Heart Rate (0x180D), Heart Rate Measurement (0x2A37).
internal object HeartRateStrap {
  // Standard GATT UUIDs, identical on every conforming strap.
  private val heartService = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
  private val heartMeasurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
  private val batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
  private val batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
  /**
   * Client Characteristic Configuration descriptor; subscribe writes the enable-notification value
   * to it so the strap starts pushing measurements.
   */
  private val clientConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  /**
   * Null until init; without it adapter yields null (so status reports unsupported), granted
   * returns false and attach returns early.
   */
  private var context: Context? = null
  private var prefs: SharedPreferences? = null

  // Set by attach and cleared by disconnect; while true, a dropped link is retried.
  private var wanted = false
  private var gatt: BluetoothGatt? = null

  // The live readings, surfaced through onChange as each change arrives.
  private var bpm: Double? = null
  private var at: Double? = null
  private var battery: Int? = null
  private var contact: Boolean? = null
  /**
   * One of idle, connecting, connected or lost. currentState overrides it with adapter and
   * permission conditions, and with searching while a scan runs.
   */
  private var state = "idle"
  /**
   * Counts consecutive failed links to pick the backoff delay; a successful connect resets it.
   */
  private var retries = 0

  private var scanning = false
  /**
   * Addresses already reported in the current scan, so each device reaches onFound once per scan
   * even though results repeat.
   */
  private val seen = mutableSetOf<String>()

  var onFound: ((Map<String, Any?>) -> Unit)? = null
  /**
   * Receives the bpm and the wall-clock time of the reading in epoch milliseconds, both as Double.
   */
  var onReading: ((Double, Double) -> Unit)? = null
  var onChange: ((Map<String, Any?>) -> Unit)? = null
  private val main = Handler(Looper.getMainLooper())

  // Ten seconds without a reading marks a connected strap as lost; the last
  // bpm and its time are kept.
  private val markLost = Runnable {
    // Checked when the timer fires, since the link may have been dropped or restarted since it was
    // posted.
    if (wanted && state == "connected") {
      state = "lost"
      changed()
    }
  }

  // Only the first call takes effect.
  fun init(context: Context) {
    if (this.context != null) return
    // The application context is kept so this long-lived object does not retain the caller's
    // activity or service.
    this.context = context.applicationContext
    prefs = context.getSharedPreferences("velnerix.strap", Context.MODE_PRIVATE)
  }

  private fun adapter(): BluetoothAdapter? =
    (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  /**
   * Address of the last chosen strap, written by connect and cleared by forget; null before init.
   */
  val savedId: String?
    get() = prefs?.getString("id", null)
  private fun savedName(): String? = prefs?.getString("name", null)

  /**
   * Android 12 and later split Bluetooth into scan and connect permissions; earlier versions
   * require fine location for LE scanning.
   */
  private fun neededPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

  private fun granted(): Boolean {
    val c = context ?: return false
    return neededPermissions().all { c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
  }

  /**
   * Builds the snapshot sent through onChange: state is always present, and the other keys appear
   * only when known. The name prefers the live device's name and falls back to the one saved at
   * connect.
   */
  fun status(): Map<String, Any?> {
    val s = mutableMapOf<String, Any?>("state" to currentState())
    savedId?.let { s["id"] = it }
    val device = gatt?.device
    (device?.name ?: savedName())?.let { s["name"] = it }
    bpm?.let { s["bpm"] = it }
    at?.let { s["at"] = it }
    battery?.let { s["battery"] = it }
    contact?.let { s["contact"] = it }
    return s
  }

  /**
   * The order decides which blocker wins. With no permission and Bluetooth off the result is
   * unauthorized, and a running scan shows searching even over a connected link.
   */
  private fun currentState(): String {
    val a = adapter() ?: return "unsupported"
    if (!granted()) return "unauthorized"
    if (!a.isEnabled) return "poweredOff"
    if (scanning) return "searching"
    return state
  }

  /**
   * The snapshot is taken before the post, so the callback sees the state at the moment of the
   * change rather than when the main loop gets to it.
   */
  private fun changed() {
    val map = status()
    main.post { onChange?.invoke(map) }
  }

  fun requestPermission(permissions: Permissions?, done: (Map<String, Any?>) -> Unit) {
    // With no permissions module the current status is returned at once; after a prompt the result
    // is posted to the main thread.
    if (granted() || permissions == null) return done(status())
    permissions.askForPermissions({ main.post { done(status()) } }, *neededPermissions())
  }

  // ---- Discovery ----

  fun scan() {
    val a = adapter()
    // Scan can't start. changed still publishes, so the caller learns why through currentState
    // (unsupported, unauthorized or poweredOff).
    if (a == null || !a.isEnabled || !granted()) {
      changed()
      return
    }
    val leScanner = a.bluetoothLeScanner ?: run {
      changed()
      return
    }
    // Cleared so a new scan reports every device again.
    seen.clear()
    // Filter to the heart-rate service, so nothing else nearby is listed.
    val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(heartService)).build()
    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    // A scan still running with this callback is stopped first; starting it again would fail.
    leScanner.stopScan(scanCallback)
    leScanner.startScan(listOf(filter), settings, scanCallback)
    scanning = true
    changed()
    // A scan never runs longer than 30 s; an earlier scan's timer is dropped.
    main.removeCallbacks(endScan)
    main.postDelayed(endScan, 30_000)
  }

  fun stopScan() {
    // Repeated calls, including the 30 s timer after a manual stop, do nothing.
    if (!scanning) return
    try {
      adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
    } catch (_: Exception) {
      // The adapter may have been switched off mid-scan.
    }
    scanning = false
    changed()
  }

  /**
   * Kept as one instance so scan's removeCallbacks can cancel an earlier timer.
   */
  private val endScan = Runnable { stopScan() }

  /**
   * A single shared instance, because stopScan identifies the running scan by this callback
   * object.
   */
  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      val device = result.device ?: return
      main.post {
        // Only the first result per address is passed on; later ones, with fresh rssi values, are
        // dropped.
        if (!seen.add(device.address)) return@post
        onFound?.invoke(mapOf(
          "id" to device.address,
          "name" to (device.name ?: "Heart-rate sensor"),
          "rssi" to result.rssi,
        ))
      }
    }

    // Any failure just ends searching; the error code is not reported.
    override fun onScanFailed(errorCode: Int) {
      main.post {
        scanning = false
        changed()
      }
    }
  }

  // ---- Connection ----

  @SuppressLint("MissingPermission")
  fun connect(id: String) {
    // Failures reach the caller as coded exceptions. The address must pass the MAC format check
    // (e.g. AA:BB:CC:DD:EE:FF) before getRemoteDevice, which rejects anything else.
    val a = adapter() ?: throw CodedException("strap_unavailable", "Bluetooth is unavailable on this phone.", null)
    if (!granted()) throw CodedException("strap_permission", "Allow Nearby devices for VelneRix in Settings, then try again.", null)
    if (!BluetoothAdapter.checkBluetoothAddress(id)) throw CodedException("strap_missing", "Choose your strap again.", null)
    stopScan()
    val device = a.getRemoteDevice(id)
    // Saved before connecting, so reconnect can reattach later even if this link never comes up.
    prefs?.edit()?.putString("id", id)?.putString("name", device.name ?: savedName())?.apply()
    attach(device)
  }

  fun reconnect() {
    val saved = savedId ?: return
    val a = adapter()?.takeIf { it.isEnabled && granted() } ?: return
    // Skips when the same strap is already up or on its way, so repeated calls don't tear down a
    // working link; a lost or idle link is replaced.
    if (gatt?.device?.address == saved && (state == "connected" || state == "connecting")) return
    attach(a.getRemoteDevice(saved))
  }

  @SuppressLint("MissingPermission")
  private fun attach(device: BluetoothDevice) {
    val c = context ?: return
    // Any previous link is closed first. Its late callbacks are ignored because gatt no longer
    // refers to it.
    gatt?.close()
    wanted = true
    // Battery is kept from the previous link, while bpm, time and contact are cleared.
    retries = 0
    bpm = null
    at = null
    contact = null
    state = "connecting"
    changed()
    // autoConnect=true: Android reconnects whenever the strap is back in range.
    gatt = device.connectGatt(c, true, callback, BluetoothDevice.TRANSPORT_LE)
  }

  @SuppressLint("MissingPermission")
  fun disconnect() {
    wanted = false
    main.removeCallbacks(markLost)
    // gatt is nulled, so the disconnect event that follows is dropped by the callback's identity
    // check; the state is set to idle here instead.
    gatt?.disconnect()
    gatt?.close()
    gatt = null
    state = "idle"
    bpm = null
    at = null
    contact = null
    changed()
  }

  fun forget() {
    disconnect()
    battery = null
    // Clears the saved id and name, so reconnect then does nothing.
    prefs?.edit()?.clear()?.apply()
    // A second snapshot is published because the one sent by disconnect still carried the battery
    // level.
    changed()
  }

  // Failed links are retried after 2 s, 5 s, then every 15 s.
  private val callback = object : BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
      main.post {
        if (g != gatt) return@post // a superseded connection finally reporting in
        when (newState) {
          BluetoothProfile.STATE_CONNECTED -> {
            retries = 0
            state = "connected"
            changed()
            // Discovery drives the rest: onServicesDiscovered subscribes, and the descriptor write
            // then triggers the battery read.
            g.discoverServices()
          }
          BluetoothProfile.STATE_DISCONNECTED -> {
            contact = null
            if (!wanted) {
              state = "idle"
              changed()
              return@post
            }
            state = "lost"
            changed()
            // A disconnect with success status leaves the autoConnect link open for Android to
            // restore. Only an error status closes it and schedules a fresh attach.
            if (status != BluetoothGatt.GATT_SUCCESS) {
              val device = g.device
              g.close()
              gatt = null
              // Example: retries 0 gives 2000 ms, 1 gives 5000 ms, and 2 or more gives 15000 ms.
              // Capping the index at 2 keeps it inside the array.
              val delay = longArrayOf(2000, 5000, 15000)[retries.coerceAtMost(2)]
              retries++
              main.postDelayed({
                // Skipped if disconnect ran meanwhile or another attach has already made a new
                // link.
                if (wanted && gatt == null) {
                  val tries = retries
                  attach(device)
                  retries = tries // attach resets the count; keep the backoff growing
                }
              }, delay)
            }
          }
        }
      }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
      main.post {
        val measurement = g.getService(heartService)?.getCharacteristic(heartMeasurement) ?: run {
          // A reader without a heart-rate service: still read battery.
          readBattery(g)
          return@post
        }
        subscribe(g, measurement)
      }
    }

    override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      // The battery read waits for the descriptor write because Android's GATT client runs one
      // operation at a time; started earlier, it could be rejected. It runs whatever the write
      // status.
      main.post { readBattery(g) }
    }

    // Both overload pairs are implemented: Android 13 and later call the value-bearing ones, older
    // versions the deprecated ones that read characteristic.value.
    @Deprecated("Android 12 and earlier")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      handle(characteristic.uuid, characteristic.value)
    }

    override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
      handle(characteristic.uuid, value)
    }

    @Deprecated("Android 12 and earlier")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      handle(characteristic.uuid, characteristic.value)
    }

    override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
      handle(characteristic.uuid, value)
    }
  }

  @SuppressLint("MissingPermission")
  private fun readBattery(g: BluetoothGatt) {
    // The result arrives in onCharacteristicRead; nothing happens if the strap has no battery
    // service.
    g.getService(batteryService)?.getCharacteristic(batteryLevel)?.let { g.readCharacteristic(it) }
  }

  @SuppressLint("MissingPermission")
  private fun subscribe(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
    g.setCharacteristicNotification(characteristic, true)
    // Notifications are enabled locally first. Without the descriptor the strap is never told, no
    // onDescriptorWrite follows, and so battery is not read either.
    val descriptor = characteristic.getDescriptor(clientConfig) ?: return
    // Android 13 added a writeDescriptor that takes the value; older versions set it on the
    // descriptor object.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    } else {
      @Suppress("DEPRECATION")
      run {
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        g.writeDescriptor(descriptor)
      }
    }
  }

  // GATT callbacks arrive off the main thread; the readings and state are only
  // touched back on the main thread.
  private fun handle(uuid: UUID, value: ByteArray?) {
    main.post {
      when (uuid) {
        batteryLevel -> {
          val level = value?.firstOrNull() ?: return@post
          // Masked to unsigned so a byte of 0xC8 reads 200 rather than -56, then capped at 100.
          battery = (level.toInt() and 0xFF).coerceAtMost(100)
          changed()
        }
        heartMeasurement -> {
          // A payload the parser rejects yields null and is ignored.
          val parsed = HeartRateMeasurement.parse(value) ?: return@post
          contact = parsed.contact
          // An explicit false updates contact and notifies, but keeps the previous bpm and time
          // and does not rearm the lost timer. A null contact is treated like contact.
          if (parsed.contact == false) return@post changed()
          val now = System.currentTimeMillis().toDouble()
          bpm = parsed.bpm.toDouble()
          at = now
          // Any accepted reading turns a lost link back into connected.
          state = "connected"
          onReading?.invoke(parsed.bpm.toDouble(), now)
          changed()
          // Each reading pushes markLost back, so it fires only after 10 s without one.
          main.removeCallbacks(markLost)
          main.postDelayed(markLost, 10_000)
        }
      }
    }
  }
}
