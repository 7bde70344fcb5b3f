package ca.velnerix.scan

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/** Heart-rate estimation from timestamped brightness samples.
 *
 *  Pipeline: timestamped brightness samples, trimmed to a rolling window,
 *  linearly resampled to a fixed rate, detrended, smoothed, then an
 *  autocorrelation search picks the period. Windows shorter than 6 s
 *  return null. */
class HeartRateEstimator {
    /**
     * times and values are parallel lists: every add and trim touches both at the same indices.
     */
    private val times = ArrayList<Double>()
    private val values = ArrayList<Double>()

    fun reset() {
        times.clear()
        values.clear()
    }

    /** Appends one timestamped sample, enforcing a strictly increasing
     *  clock and keeping only WINDOW seconds of history. */
    fun add(time: Double, value: Double) {
        // The clock must be strictly increasing — backward jumps are dropped.
        if (times.isNotEmpty() && time <= times.last()) return
        times.add(time)
        values.add(value)
        // Drop everything older than the window.
        val newest = times.last()
        // The newest sample always passes the test, so a match is always found. Samples exactly
        // WINDOW seconds old stay; with newest 20.0, 8.0 is kept and 7.9 dropped.
        val index = times.indexOfFirst { newest - it <= WINDOW }.coerceAtLeast(0)
        if (index > 0) {
            times.subList(0, index).clear()
            values.subList(0, index).clear()
        }
    }

    /** Seconds of history currently held in the window. */
    val seconds: Double get() = if (times.size > 1) times.last() - times.first() else 0.0

    /** Mean of the last 30 samples minus the newest sample. */
    val pulse: Double
        get() {
            if (values.size <= 2) return 0.0
            val recent = values.subList(maxOf(0, values.size - 30), values.size)
            // Positive when the newest sample sits below the recent mean; 0 until three samples
            // exist.
            return recent.sum() / recent.size - values.last()
        }

    /** One BPM estimate and a [0, 1] quality. Null below 6 s of signal, or
     *  when the signal has no qualifying period. */
    fun estimate(): Estimate? {
        if (seconds < 6.0) return null
        // Invert the signal so dips become peaks.
        val uniform = resample().map { -it }
        // At 30 Hz, half 15 averages 31 samples (about 1 s) for the trend, and half 2 smooths over
        // 5 samples.
        val detrended = detrend(uniform, half = 15)
        val smoothed = smooth(detrended, half = 2)
        return period(smoothed, RATE)
    }

    data class Estimate(val bpm: Double, val quality: Double)

    /** Linear resample of the irregularly-sampled history onto a uniform
     *  RATE-Hz grid starting at the first sample. */
    private fun resample(): List<Double> {
        if (times.isEmpty()) return emptyList()
        val first = times.first()
        val last = times.last()
        if (last <= first) return emptyList()
        /**
         * Grid points are floor(span * RATE); a 6.5 s span gives 195 points, and the grid never
         * reaches the last sample.
         */
        val count = ((last - first) * RATE).toInt()
        val out = ArrayList<Double>(count)
        var index = 0
        for (i in 0 until count) {
            val time = first + i / RATE
            // Stops at size - 2 so index + 1 stays valid; last > first above guarantees at least
            // two samples.
            while (index < times.size - 2 && times[index + 1] < time) index++
            val span = times[index + 1] - times[index]
            val fraction = if (span > 0) (time - times[index]) / span else 0.0
            out.add(values[index] + (values[index + 1] - values[index]) * fraction.coerceIn(0.0, 1.0))
        }
        return out
    }

    companion object {
        const val RATE = 30.0        // working sample rate, Hz
        const val WINDOW = 12.0      // seconds of history kept

        fun deviation(x: List<Double>): Double {
            if (x.size <= 1) return 0.0
            val mean = x.sum() / x.size
            return sqrt(x.sumOf { (it - mean) * (it - mean) } / x.size)
        }

        /** Centered moving-average subtraction. */
        fun detrend(x: List<Double>, half: Int): List<Double> {
            if (x.isEmpty()) return x
            // Prefix sums make each local mean O(1) regardless of half.
            val prefix = DoubleArray(x.size + 1)
            // prefix[i] holds the sum of the first i samples.
            for (i in x.indices) prefix[i + 1] = prefix[i] + x[i]
            return x.indices.map { i ->
                val lo = maxOf(0, i - half)
                val hi = minOf(x.size - 1, i + half)
                // Near the ends the window shrinks: at i = 0 with half 15 the mean covers 16
                // samples.
                x[i] - (prefix[hi + 1] - prefix[lo]) / (hi - lo + 1)
            }
        }

        fun smooth(x: List<Double>, half: Int): List<Double> {
            if (x.isEmpty()) return x
            return x.indices.map { i ->
                val lo = maxOf(0, i - half)
                val hi = minOf(x.size - 1, i + half)
                (lo..hi).sumOf { x[it] } / (hi - lo + 1)
            }
        }

        /** Picks the dominant period of the signal by autocorrelation. */
        fun period(raw: List<Double>, rate: Double): Estimate? {
            val spread = deviation(raw)
            // Needs more than 4 s of samples (121 at 30 Hz) and a positive spread; the negated
            // test also rejects NaN.
            if (raw.size <= (4 * rate).toInt() || !(spread > 0.0)) return null
            val mean = raw.sum() / raw.size
            val x = raw.map { (it - mean) / spread }

            // At 30 Hz lagMin is 9 (200 bpm) and lagMax is 45 (40 bpm).
            val lagMin = floor(60.0 * rate / 200.0).toInt()
            val lagMax = ceil(60.0 * rate / 40.0).toInt()
            if (lagMax + 2 >= x.size) return null

            // Normalized autocorrelation over the 40-200 bpm lag range.
            val ac = DoubleArray(lagMax + 2)
            // One extra lag on each side gives neighbours for the maxima test and the parabola;
            // lag 0 is never computed.
            for (lag in maxOf(1, lagMin - 1)..(lagMax + 1)) {
                var sum = 0.0
                for (i in 0 until x.size - lag) sum += x[i] * x[i + lag]
                // Dividing by the overlap gives a mean product of standardised values, so a
                // strongly periodic signal scores near 1.
                ac[lag] = sum / (x.size - lag)
            }
            // Local maxima: pick the earliest lag within 85% of the strongest.
            val candidates = (lagMin..lagMax).filter { i ->
                ac[i] > ac[i - 1] && ac[i] >= ac[i + 1] && ac[i] > 0
            }
            val best = candidates.maxByOrNull { ac[it] } ?: return null
            // Taking the shortest strong peak keeps a multiple of the period with a slightly
            // higher peak from halving the rate.
            val chosen = candidates.firstOrNull { ac[it] >= 0.85 * ac[best] } ?: best

            // Parabolic interpolation: slide the lag by the vertex.
            val a = ac[chosen - 1]
            val b = ac[chosen]
            val c = ac[chosen + 1]
            val taper = a - 2 * b + c
            // A flat top has no vertex, so the lag is left unshifted; the shift is capped at half
            // a sample.
            val shift = if (taper == 0.0) 0.0 else 0.5 * (a - c) / taper
            val lag = chosen + shift.coerceIn(-0.5, 0.5)
            // Example: lag 25.0 at 30 Hz gives 72 bpm.
            return Estimate(60.0 * rate / lag, ac[chosen].coerceIn(0.0, 1.0))
        }
    }
}
