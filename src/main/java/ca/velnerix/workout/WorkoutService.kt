package ca.velnerix.workout

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

// Foreground service that keeps a recording session alive while showing its
// notification.
class WorkoutService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra falls back to the id that start stored.
        val givenId = intent?.getStringExtra(EXTRA_ID) ?: sessionId
        // A missing kind counts as run, so location may be requested.
        val givenKind = intent?.getStringExtra("kind") ?: "run"
        val lead =
            if (givenId != null) LiveActivityController.notificationFor(this, givenId) else null
        val typeMask = types(this, givenKind)
        if (givenId == null || lead == null || typeMask == 0) {
            // Nothing to show, or no foreground type allowed: stop instead.
            sessionId = null
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // The mask holds only types whose permissions types() checked, since Android 14
            // rejects a type without its permission.
            ServiceCompat.startForeground(this, FGS_ID, lead, typeMask)
            // Remember the session only once promoted, then hand it over.
            sessionId = givenId
            LiveActivityController.movedToService(this, givenId)
        } catch (error: Exception) {
            // Promotion was refused; stop without crashing.
            sessionId = null
            stopSelf()
        }
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        sessionId = null
        super.onDestroy()
    }

    companion object {
        // Id of the session this service runs for, or null when none.
        @Volatile
        var sessionId: String? = null
            private set

        // The foreground notification id.
        const val FGS_ID = 45270

        private const val EXTRA_ID = "sessionId"

        // Foreground service types this service may use: none before
        // Android 10; location when fine location is granted and the session
        // is not a strength one; connected device when a strap is saved and,
        // on Android 12+, Bluetooth connect is granted.
        fun types(context: Context, kind: String): Int =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // With 0, start returns false and onStartCommand stops, so below Android 10 no
                // session runs here.
                0
            } else {
                // A strength session asks for no location.
                val withLocation = kind != "strength" &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                // Below Android 12 there is no runtime Bluetooth connect permission, so it counts
                // as granted.
                val overBle = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT,
                    ) == PackageManager.PERMISSION_GRANTED
                val withStrap = HeartRateStrap.savedId != null && overBle
                when {
                    // For example, a strength session with a saved strap and Bluetooth granted
                    // gets only the connected device type.
                    withLocation && withStrap ->
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    withLocation -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    withStrap -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    else -> 0
                }
            }

        // Starts the service for a session. False when no foreground type is
        // allowed or the start fails.
        fun start(context: Context, id: String, kind: String): Boolean {
            // Checked here as well, so no intent is sent that onStartCommand would only stop.
            if (types(context, kind) == 0) return false
            return try {
                // Set before the call so onStartCommand can fall back to it, and cleared if the
                // call throws.
                sessionId = id
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, WorkoutService::class.java)
                        .putExtra(EXTRA_ID, id)
                        .putExtra("kind", kind),
                )
                true
            } catch (error: Exception) {
                sessionId = null
                false
            }
        }

        // Stops the service and forgets its session.
        fun stop(context: Context) {
            // Cleared even when no service is running.
            sessionId = null
            context.stopService(Intent(context, WorkoutService::class.java))
        }
    }
}
