/*
 * Checks HeartRateAlertEngine.evaluate, which takes a reading, its sample time and the current
 * time. It ignores a reading 16 s old or from the future and fires the highest rule reached. A
 * rule re-arms only after the rate falls to 154 (156 is not enough), and is then held for 30 s
 * after firing.
 */
package ca.velnerix.workout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HeartRateAlertEngineTest {
  @Test fun rules() {
    val e = HeartRateAlertEngine()
    e.configure((0..5).map { HeartRateAlertRule(200 - it * 10, "ping") })
    // Of six rules, only five are kept, sorted upward, and the 150 rule is gone.
    assertEquals(listOf(160, 170, 180, 190, 200), e.rules.map { it.bpm })
    assertNull(e.evaluate(165.0, 100.0, 116.0, true)) // stale
    assertNull(e.evaluate(165.0, 101.0, 100.0, true)) // future
    assertEquals(160, e.evaluate(165.0, 100.0, 100.0, true)?.bpm)
    assertNull(e.evaluate(166.0, 101.0, 101.0, true))
    assertNull(e.evaluate(156.0, 140.0, 140.0, true)) // not 5 below
    assertNull(e.evaluate(165.0, 141.0, 141.0, true))
    assertNull(e.evaluate(154.0, 142.0, 142.0, true))
    assertEquals(160, e.evaluate(165.0, 143.0, 143.0, true)?.bpm)
    assertNull(e.evaluate(154.0, 144.0, 144.0, true))
    assertNull(e.evaluate(165.0, 145.0, 145.0, true)) // 30 s cooldown
    assertNull(e.evaluate(154.0, 172.0, 172.0, true))
    assertEquals(160, e.evaluate(165.0, 173.0, 173.0, true)?.bpm)
    // 185 reaches 160, 170 and 180, and the highest is returned, even one second after the 160
    // alert.
    assertEquals(180, e.evaluate(185.0, 174.0, 174.0, true)?.bpm) // highest
  }
}
