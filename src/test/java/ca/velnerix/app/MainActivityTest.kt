/*
 * Starts MainActivity through Bridge and checks the names of the registered modules and their
 * functions.
 */
package ca.velnerix.app

import ca.velnerix.host.Bridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsAndLoadsTheFourModules() {
    val host = Bridge().host
    assertEquals(listOf("VelneRixScan", "VelneRixWorkout", "VelneRixReports", "VelneRixLiveActivity"), host.modules.keys.toList())
    assertTrue(host.functions("VelneRixScan").containsAll(listOf("copyText", "scanNutritionLabel", "importScanFile")))
    assertTrue(host.functions("VelneRixWorkout").containsAll(listOf("setAlertVolume", "strapStatus", "start", "finish")))
    // Reports and LiveActivity are compared as exact ordered lists, so adding, removing or
    // reordering one of their functions fails the test. Scan and Workout only need to contain the
    // listed names.
    assertEquals(listOf("preview", "exportFile", "printPage", "clear"), host.functions("VelneRixReports"))
    assertEquals(listOf("isAvailable", "sync", "sessionIds", "end", "endAll"), host.functions("VelneRixLiveActivity"))
  }
}
