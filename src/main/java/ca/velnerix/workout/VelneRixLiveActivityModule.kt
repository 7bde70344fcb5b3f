/*
 * Bridges JS calls to LiveActivityController, wrapping each controller call in runCatching so an
 * exception becomes a fallback value instead of a rejected promise. Every function first needs the
 * React context, and without it returns its empty result: false, an empty list, or nothing. Only
 * sync involves the permission flow, and it resolves its promise either directly or from the
 * permission callback.
 */
package ca.velnerix.workout

import android.Manifest
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Exposes the workout progress notification to JS.
//
// `sync` resolves whether the notification is now showing. When the controller
// reports that the POST_NOTIFICATIONS permission is needed, the permission is
// requested and, once granted, the sync is retried.
class VelneRixLiveActivityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VelneRixLiveActivity")

    Function("isAvailable") {
      val ctx = appContext.reactContext ?: return@Function false
      runCatching { LiveActivityController.isAvailable(ctx) }.getOrDefault(false)
    }

    AsyncFunction("sync") { json: String, showWhileBackgrounded: Boolean, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      val result =
        runCatching { LiveActivityController.sync(ctx, json, showWhileBackgrounded) }
          .getOrDefault(LiveActivityController.SyncResult.NOT_SHOWN)
      val permissions = appContext.permissions
      // A null permissions manager sends NEEDS_PERMISSION to the else branch, which then resolves
      // false.
      if (result == LiveActivityController.SyncResult.NEEDS_PERMISSION && permissions != null) {
        try {
          permissions.askForPermissions(
            PermissionsResponseListener { results ->
              val granted =
                results[Manifest.permission.POST_NOTIFICATIONS]?.status == PermissionsStatus.GRANTED
              // Retry the sync once the permission has been granted.
              val shown =
                if (granted) {
                  runCatching {
                      // The retry passes true for showWhileBackgrounded whatever the caller sent,
                      // and an exception here counts as not shown.
                      LiveActivityController.sync(ctx, json, true)
                    }
                    .getOrNull() == LiveActivityController.SyncResult.SHOWN
                } else {
                  false
                }
              promise.resolve(shown)
            },
            Manifest.permission.POST_NOTIFICATIONS,
          )
        } catch (e: Exception) {
          // When the permission request throws, resolving false here still settles the JS promise.
          promise.resolve(false)
        }
      } else {
        promise.resolve(result == LiveActivityController.SyncResult.SHOWN)
      }
    }

    AsyncFunction("sessionIds") {
      // A controller failure yields an empty list, so JS cannot tell it apart from having no
      // sessions.
      val ctx = appContext.reactContext ?: return@AsyncFunction emptyList<String>()
      runCatching { LiveActivityController.sessionIds(ctx) }.getOrDefault(emptyList())
    }

    AsyncFunction("end") { sessionId: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      // Failures are discarded, so the JS call completes whether or not the session ended.
      runCatching { LiveActivityController.end(ctx, sessionId) }
    }

    AsyncFunction("endAll") {
      val ctx = appContext.reactContext ?: return@AsyncFunction
      // As with end, errors are discarded and nothing is returned.
      runCatching { LiveActivityController.endAll(ctx) }
    }
  }
}
