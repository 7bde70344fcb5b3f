/*
 * Keeps workout sessions in an in-memory map and shows each one as an ongoing notification. sync
 * creates or updates a session from JSON and may start or stop WorkoutService. updateHealth and
 * updateElevation add lines to a session and repost it, while end and endAll drop sessions and
 * cancel their notifications. post sends a session under WorkoutService.FGS_ID while the service
 * holds that session, and under plainId otherwise; notificationFor builds the same notification
 * for both paths. Every public method is synchronized on the object, so the map and the service
 * calls change under one lock.
 */
package ca.velnerix.workout

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The workout notification: one ongoing notification per session, shown by WorkoutService under
 * its FGS_ID while the service runs for that session. Sessions live in memory only.
 */
object LiveActivityController {
    /**
     * NEEDS_PERMISSION is returned before the session is created or changed.
     */
    enum class SyncResult { SHOWN, NOT_SHOWN, NEEDS_PERMISSION }

    private const val CHANNEL = "velnerix_workout"
    /**
     * Any other kind, or none, falls back to run before it is passed to WorkoutService.start.
     */
    private val kinds = setOf("run", "hike", "strength")

    private class Session {
        var title = ""
        var text = ""
        var health: String? = null
        var elevation: String? = null
        // Milliseconds for the notification's time; 0 means no update has set it yet, and the time
        // stays hidden.
        var at = 0L
    }

    private val sessions = LinkedHashMap<String, Session>()

    // Android 13 and later need POST_NOTIFICATIONS granted at run time.
    private fun needsPermission(ctx: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    // A permission not yet granted still counts as available, since sync asks for it.
    fun isAvailable(ctx: Context) = needsPermission(ctx) || NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    @Synchronized
    fun sync(ctx: Context, json: String, showWhileBackgrounded: Boolean): SyncResult {
        val data = JSONObject(json)
        // optString gives an empty string for a missing key, so no sessionId means NOT_SHOWN; this
        // check runs before the permission check.
        val id = data.optString("sessionId").ifEmpty { null } ?: return SyncResult.NOT_SHOWN
        if (needsPermission(ctx)) return SyncResult.NEEDS_PERMISSION
        val kind = data.optString("kind").takeIf { it in kinds } ?: "run"
        // An existing session keeps its health and elevation lines; sync rewrites only the title
        // and text.
        val session = sessions.getOrPut(id) { Session() }
        session.title = data.optString("title").ifEmpty { "Workout" }; session.text = data.optString("text")
        // Stops the service and cancels its FGS_ID notification before the repost below.
        if (!showWhileBackgrounded && WorkoutService.sessionId == id) stopService(ctx)
        // The plain copy is posted before the service starts; movedToService cancels it once the
        // service shows the session.
        post(ctx, id)
        // The plain copy stays when the service cannot start, for example with no foreground type
        // allowed.
        if (showWhileBackgrounded && WorkoutService.sessionId != id) WorkoutService.start(ctx, id, kind)
        return SyncResult.SHOWN
    }

    @Synchronized
    fun sessionIds(ctx: Context): List<String> = sessions.keys.toList()

    @Synchronized
    fun end(ctx: Context, id: String) {
        sessions.remove(id)
        NotificationManagerCompat.from(ctx).cancel(plainId(id))
        if (WorkoutService.sessionId == id) stopService(ctx)
    }

    @Synchronized
    fun endAll(ctx: Context) {
        // The keys are copied first because end removes from the map while it is being iterated.
        // The service is stopped afterwards even when no session was left.
        sessions.keys.toList().forEach { end(ctx, it) }
        stopService(ctx)
    }

    @Synchronized
    fun updateHealth(ctx: Context, id: String, bpm: Double, atSeconds: Double, recording: Boolean, note: String?) {
        val session = sessions[id] ?: return
        // For example, 71.6 bpm while not recording, with the note "high", gives "72 bpm (paused)
        // high".
        session.health = listOfNotNull("${bpm.roundToInt()} bpm", "(paused)".takeIf { !recording }, note).joinToString(" ")
        session.at = (atSeconds * 1000).toLong()
        post(ctx, id)
    }

    @Synchronized
    fun updateElevation(ctx: Context, id: String, altitude: Double?, atSeconds: Double, ascent: Double) {
        val session = sessions[id] ?: return
        // For example, altitude 123.4 and ascent 56.7 give "123 m · +57 m climb"; a null altitude
        // leaves only "+57 m climb".
        session.elevation = listOfNotNull(altitude?.let { "${it.roundToInt()} m" }, "+${ascent.roundToInt()} m climb").joinToString(" · ")
        session.at = (atSeconds * 1000).toLong()
        post(ctx, id)
    }

    @Synchronized
    fun notificationFor(service: Context, id: String): Notification? {
        val session = sessions[id] ?: return null
        NotificationManagerCompat.from(service).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("Workout").build()
        )
        val open = service.packageManager.getLaunchIntentForPackage(service.packageName)
            ?.let { PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        return NotificationCompat.Builder(service, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(session.title)
            .setContentText(listOfNotNull(session.text.ifEmpty { null }, session.health, session.elevation).joinToString(" · "))
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open)
            .setShowWhen(session.at > 0).setWhen(session.at)
            .build()
    }

    // The service shows the session now, so the plain copy goes.
    @Synchronized
    fun movedToService(service: Context, id: String) = NotificationManagerCompat.from(service).cancel(plainId(id))

    private fun plainId(id: String) = id.hashCode()

    // While the service runs, the session's updates are posted under its FGS_ID.
    private fun post(ctx: Context, id: String) {
        val notification = notificationFor(ctx, id) ?: return
        NotificationManagerCompat.from(ctx).notify(if (WorkoutService.sessionId == id) WorkoutService.FGS_ID else plainId(id), notification)
    }

    private fun stopService(ctx: Context) {
        WorkoutService.stop(ctx)
        NotificationManagerCompat.from(ctx).cancel(WorkoutService.FGS_ID)
    }
}
