/*
 * Feeds HeartRateEstimator synthetic brightness waves sampled 30 times a second. It checks the
 * window length, the bpm and quality for a clean rhythm, and that flat or NaN input gives no
 * estimate.
 */
package ca.velnerix.scan

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HeartRateEstimatorTest {
  /**
   * Samples 0 through seconds × 30, inclusive, around a level of 100; 20 seconds gives 601
   * samples.
   */
  private fun wave(hz: Double, seconds: Double, value: (Double) -> Double = { sin(2 * PI * hz * it) }) =
    HeartRateEstimator().apply { for (i in 0..(seconds * 30).toInt()) add(i / 30.0, 100 + value(i / 30.0)) }

  @Test fun windowAndClock() {
    val e = wave(1.0, 20.0)
    assertEquals(12.0, e.seconds, 1e-9)
    e.add(19.0, 0.0); e.add(20.0, 0.0)
    assertEquals(12.0, e.seconds, 1e-9)
    e.add(21.0, 0.0)
    assertEquals(12.0, e.seconds, 1e-9)
  }

  @Test fun periodicSignal() {
    // 5.9 s is too short for an estimate; 8 s of a 1.2 Hz wave gives 1.2 × 60 = 72 bpm.
    assertNull(wave(1.2, 5.9).estimate())
    val e = wave(1.2, 8.0).estimate()!!
    assertEquals(72.0, e.bpm, 1.0)
    assertEquals(1.0, e.quality, 0.1)
    // A beat of 0.5 s with a weaker 1 s sub-rhythm: lag 30 scores highest, the earliest strong peak (lag 15) wins.
    val beats = List(300) { sin(2 * PI * it / 15) + 0.2 * sin(2 * PI * it / 30) }
    assertEquals(120.0, HeartRateEstimator.period(beats, 30.0)!!.bpm, 0.5)
  }

  @Test fun flatOrNaN() {
    assertNull(wave(1.2, 8.0) { 0.0 }.estimate())
    assertNull(wave(1.2, 8.0) { Double.NaN }.estimate())
  }
}
