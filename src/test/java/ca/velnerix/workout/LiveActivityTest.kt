/*
 * Robolectric tests for live workout notifications, reached through the VelneRixLiveActivity
 * bridge methods and through LiveActivityController directly. Each sync payload is JSON keyed by
 * sessionId and becomes one ongoing notification per session, updated in place. A pending sync
 * finishes once the notification permission is granted. When backgrounded with a usable foreground
 * type, the session moves into WorkoutService's foreground notification. Health and elevation
 * updates extend the text, and end or endAll remove notifications, stop the service and empty
 * sessionIds.
 */
package ca.velnerix.workout

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE as DEVICE
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION as LOCATION
import android.os.Looper
import ca.velnerix.host.Bridge
import ca.velnerix.workout.LiveActivityController.SyncResult
import expo.modules.kotlin.AppContext
import io.mockk.every
import io.mockk.mockkObject
import io.mockk.unmockkObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val b = Bridge()
  /**
   * A null id leaves sessionId out of the payload, which sync refuses.
   */
  private fun json(id: String?, text: String = "5:12 · 1.2 km", kind: String = "run") =
    """{${id?.let { "\"sessionId\":\"$it\"," } ?: ""}"kind":"$kind","title":"Run","text":"$text"}"""
  private fun sync(json: String, bg: Boolean = false) = b.call("VelneRixLiveActivity.sync", json, bg)
  /**
   * A missing notification gives the string "null", not null.
   */
  private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()
  private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)

  /**
   * Controller state outlives a single test, so every session is ended before and after each one.
   */
  @Before @After fun endAll() = LiveActivityController.endAll(app)

  @Test fun isAvailable() {
    grant(POST_NOTIFICATIONS)
    assertEquals(true, b.call("VelneRixLiveActivity.isAvailable"))
    nm.setNotificationsEnabled(false)
    assertEquals(false, b.call("VelneRixLiveActivity.isAvailable"))
    // Clearing the host's reactContext by reflection makes availability false.
    AppContext::class.java.getDeclaredField("reactContext").apply { isAccessible = true }.set(b.host, null)
    assertEquals(false, b.call("VelneRixLiveActivity.isAvailable"))
  }

  @Test fun syncShowsOneNotificationPerSession() {
    grant(POST_NOTIFICATIONS)
    assertEquals(true, sync(json("w1")))
    val n = nm.allNotifications.single()
    assertEquals("Run", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("5:12 · 1.2 km", text(n))
    assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags and Notification.FLAG_ONGOING_EVENT)
    // The same session id updates the one notification instead of adding another.
    assertEquals(true, sync(json("w1", "6:00 · 2.0 km")))
    assertEquals("6:00 · 2.0 km", text(nm.allNotifications.single()))
    assertEquals(false, sync(json(null)))
    assertEquals(1, nm.size())
  }

  @Test fun syncAsksForThePermission() {
    shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
    assertEquals(false, sync(json("w1")))
    assertEquals(0, nm.size())
    val call = b.start("VelneRixLiveActivity.sync", json("w1"), false)
    // Sleeps up to 2000 × 5 ms while the main looper is idle, so the grant comes after the
    // permission request is posted.
    repeat(2000) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5) } // the ask is on its way
    grant(POST_NOTIFICATIONS)
    assertEquals(true, b.await(call))
    assertEquals("5:12 · 1.2 km", text(nm.allNotifications.single()))
  }

  @Test fun syncWhileBackgroundedRunsTheService() {
    grant(POST_NOTIFICATIONS)
    // Without location permission the session stays a plain notification under "w1".hashCode() and
    // no service starts.
    assertEquals(true, sync(json("w1"), true)) // no foreground type allowed
    assertNull(shadowOf(app).nextStartedService)
    assertEquals("5:12 · 1.2 km", text(nm.getNotification("w1".hashCode())))
    grant(ACCESS_FINE_LOCATION)
    assertEquals(true, sync(json("w1"), true))
    // With location granted, a service start is queued. Building the service from that Intent runs
    // onCreate and onStartCommand.
    val service = Robolectric.buildService(WorkoutService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    assertEquals(WorkoutService.FGS_ID, shadowOf(service).lastForegroundNotificationId)
    assertEquals("5:12 · 1.2 km", text(shadowOf(service).lastForegroundNotification))
    // The session's own notification is removed once the service shows it under FGS_ID.
    assertNull(nm.getNotification("w1".hashCode()))
    assertEquals(listOf("w1"), b.call("VelneRixLiveActivity.sessionIds"))
    b.call("VelneRixLiveActivity.end", "w1")
    // Ending the session stops WorkoutService and clears every notification.
    assertEquals(WorkoutService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(0, nm.size())
    assertEquals(listOf<String>(), b.call("VelneRixLiveActivity.sessionIds"))
  }

  @Test fun strapAndAltitudeShow() {
    grant(POST_NOTIFICATIONS)
    sync(json("w1"))
    // 142 is 141.6 rounded, altitude 1234.4 shows as 1234 and the climb as +56. They are appended
    // in that order after the payload text.
    LiveActivityController.updateHealth(app, "w1", 141.6, 60.0, true, null)
    LiveActivityController.updateElevation(app, "w1", 1234.4, 61.0, 56.0)
    assertEquals("5:12 · 1.2 km · 142 bpm · 1234 m · +56 m climb", text(nm.allNotifications.single()))
  }

  @Test fun endAllEndsEverySession() {
    grant(POST_NOTIFICATIONS)
    sync(json("w1")); sync(json("w2"))
    assertEquals(listOf("w1", "w2"), b.call("VelneRixLiveActivity.sessionIds"))
    b.call("VelneRixLiveActivity.endAll")
    assertEquals(0, nm.size())
    assertEquals(listOf<String>(), b.call("VelneRixLiveActivity.sessionIds"))
  }

  @Test fun serviceTypes() {
    grant(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT)
    mockkObject(HeartRateStrap)
    try {
      every { HeartRateStrap.savedId } returns null
      // Run and hike need location, a saved strap adds the connected-device type, and strength
      // alone needs neither.
      assertEquals(LOCATION, WorkoutService.types(app, "run"))
      assertEquals(0, WorkoutService.types(app, "strength"))
      every { HeartRateStrap.savedId } returns "AA:BB"
      assertEquals(LOCATION or DEVICE, WorkoutService.types(app, "hike"))
      assertEquals(DEVICE, WorkoutService.types(app, "strength"))
      every { HeartRateStrap.savedId } returns null
      shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
      // Without location permission a run has no type, and start returns false without starting
      // the service.
      assertEquals(0, WorkoutService.types(app, "run"))
      assertFalse(WorkoutService.start(app, "w1", "run"))
      assertNull(shadowOf(app).nextStartedService)
    } finally { unmockkObject(HeartRateStrap) }
  }

  @Test fun controllerPermissionAndSessionIds() {
    // A missing id is reported before the missing permission.
    assertEquals(SyncResult.NOT_SHOWN, LiveActivityController.sync(app, json(null), false))
    assertEquals(SyncResult.NEEDS_PERMISSION, LiveActivityController.sync(app, json("w1"), false))
    assertEquals(listOf<String>(), LiveActivityController.sessionIds(app))
    grant(POST_NOTIFICATIONS)
    assertEquals(SyncResult.SHOWN, LiveActivityController.sync(app, json("w1"), false))
    assertEquals(SyncResult.SHOWN, LiveActivityController.sync(app, json("w2", "x"), false))
    LiveActivityController.end(app, "w1")
    assertEquals(listOf("w2"), LiveActivityController.sessionIds(app))
    assertEquals("x", text(nm.allNotifications.single()))
  }
}
