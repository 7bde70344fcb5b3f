package ca.velnerix.workout

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import kotlin.math.abs

/**
 * Relative altimeter for the active hike. The barometer supplies the SHAPE of
 * the climb; GPS supplies the ABSOLUTE altitude and the datum. Between GPS
 * fixes the absolute anchor rides the barometer.
 */
object HikeAltimeter : SensorEventListener {
    private var sensors: SensorManager? = null
    private var appContext: Context? = null

    // Pressure readings are averaged over windows of about one second.
    private var windowStart = 0L
    private var windowSum = 0.0
    private var windowCount = 0

    private var active = false
    private var id: String? = null
    private var ascent = 0.0
    private var base: Double? = null
    private var relative: Double? = null
    private var anchor: Double? = null
    private var gainAnchor: Double? = null
    private var altitude: Double? = null
    private var sampledAt = 0.0
    private var altitudeAt = 0.0


    fun init(context: Context) {
        appContext = context.applicationContext
        if (sensors == null) {
            sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        }
    }

    fun start(id: String, ascent: Double) {
        // Never reset an altimeter that is already live for the same session.
        if (this.id == id && active) return
        stop()
        this.id = id
        // Negative or non-finite carried-over ascent starts at zero.
        this.ascent = if (ascent.isFinite()) maxOf(0.0, ascent) else 0.0
        base = null
        relative = null
        anchor = null
        gainAnchor = null
        altitude = null
        sampledAt = 0.0
        altitudeAt = 0.0
        windowStart = 0L
        windowSum = 0.0
        windowCount = 0
        // Without a barometer, active stays false and no samples ever arrive.
        val manager = sensors ?: return
        val barometer = manager.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return
        active = manager.registerListener(
            this,
            barometer,
            SensorManager.SENSOR_DELAY_NORMAL,
            Handler(Looper.getMainLooper()),
        )
    }

    // Average about one second of plausible pressure readings, then convert
    // the mean to an altitude sample.
    override fun onSensorChanged(event: SensorEvent) {
        if (!active || event.sensor.type != Sensor.TYPE_PRESSURE) return
        val pressure = event.values.firstOrNull()?.toDouble() ?: return
        // Readings outside 200–1200 hPa are treated as noise.
        if (!pressure.isFinite() || pressure < 200.0 || pressure > 1200.0) return
        val at = System.currentTimeMillis()
        if (windowCount == 0) windowStart = at
        windowSum += pressure
        windowCount += 1
        // A window closes on the first reading at least one second after it opened.
        if (at - windowStart < 1_000L) return
        val average = (windowSum / windowCount).toFloat()
        windowSum = 0.0
        windowCount = 0
        val absolute = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, average).toDouble()
        sample(absolute, at.toDouble())
    }

    private fun sample(absolute: Double, at: Double) {
        // The first accepted sample becomes the zero point, so relative altitude starts at 0 and
        // the standard-atmosphere offset cancels out.
        val origin = base ?: absolute.also { base = it }
        val currentRelative = absolute - origin
        // Drops duplicate or out-of-order timestamps, which would also make the rate below divide
        // by zero or go negative.
        if (!currentRelative.isFinite() || at <= sampledAt) return
        relative?.takeIf { sampledAt > 0.0 }?.let { previous ->
            val seconds = (at - sampledAt) / 1000.0
            // Reject an impossibly fast vertical move between nearby samples.
            if (seconds <= 30.0 && abs(currentRelative - previous) / seconds > 3.0) return
            if (seconds > 30.0) {
                // After a long gap, restart gain tracking and drop the GPS anchor.
                gainAnchor = currentRelative
                // Clearing the anchor lets the next qualifying GPS fix in snapshot set a fresh
                // datum.
                anchor = null
                altitude = null
            }
        }
        // Two metres of hysteresis: from a low of 100, a reading of 101.5 adds nothing, but 102
        // adds 2 and moves the low point to 102.
        gainAnchor?.let { start ->
            if (currentRelative < start) {
                gainAnchor = currentRelative
            } else if (currentRelative - start >= 2.0) {
                // Count only a climb of at least two metres above the local low point.
                ascent += currentRelative - start
                gainAnchor = currentRelative
            }
        } ?: run { gainAnchor = currentRelative }
        relative = currentRelative
        sampledAt = at
        anchor?.let {
            altitude = it + currentRelative
            altitudeAt = sampledAt
        }
        appContext?.let { context ->
            id?.let { workoutId ->
                LiveActivityController.updateElevation(
                    context,
                    workoutId,
                    altitude,
                    if (altitude == null) at / 1000.0 else altitudeAt / 1000.0,
                    ascent,
                )
            }
        }
    }

    // A recent, accurate GPS fix sets the absolute datum once; the barometer
    // carries the altitude from there.
    fun snapshot(id: String, gpsAltitude: Double?, gpsAt: Double?, accuracy: Double?): Map<String, Double>? {
        // Returns null for another session or before the first barometer sample.
        if (this.id != id || sampledAt <= 0.0) return null
        val now = System.currentTimeMillis().toDouble()
        val currentRelative = relative
        // The anchor is set at most once per tracking run. The fix must be within 20 m accuracy,
        // not in the future, and within 10 s of the last sample, which itself must be under 10 s
        // old.
        if (
            anchor == null &&
            gpsAltitude != null &&
            gpsAt != null &&
            accuracy != null &&
            currentRelative != null &&
            gpsAltitude.isFinite() &&
            gpsAltitude >= -500.0 &&
            gpsAltitude <= 9_000.0 &&
            accuracy >= 0.0 &&
            accuracy <= 20.0 &&
            gpsAt <= now &&
            abs(gpsAt - sampledAt) <= 10_000.0 &&
            now - sampledAt <= 10_000.0
        ) {
            // Anchor the barometric relative altitude to the GPS fix.
            anchor = gpsAltitude - currentRelative
            altitude = gpsAltitude
            altitudeAt = sampledAt
        }
        val data = mutableMapOf<String, Double>(
            "ascentM" to ascent,
            "sampledAt" to sampledAt,
        )
        altitude?.takeIf { it.isFinite() }?.let {
            data["altitudeM"] = it
            data["altitudeAt"] = altitudeAt
        }
        return data
    }

    fun stop() {
        active = false
        sensors?.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
