package ca.velnerix.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Checks whether the app declares the camera permission and requests it at runtime.
 * Request results are always delivered on the main thread.
 */
internal object CameraAccess {
  /**
   * Every result goes through this handler, so done always runs later on the main thread and never
   * inline, even when no prompt is shown.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * getPackageInfo can throw and requestedPermissions is null when nothing is requested; both
   * count as not declared.
   */
  fun declared(context: Context): Boolean = runCatching {
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      .requestedPermissions
      ?.contains(Manifest.permission.CAMERA) == true
  }.getOrDefault(false)

  /** True when the app declares the camera permission and the device has a back camera. */
  fun back(context: Context): Boolean = declared(context) &&
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

  /** Same check for the front camera. */
  fun front(context: Context): Boolean = declared(context) &&
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

  fun request(permissions: Permissions?, done: (Boolean) -> Unit) {
    // Without a permissions module the result is treated as denied.
    if (permissions == null) { main.post { done(false) }; return }
    if (permissions.hasGrantedPermissions(Manifest.permission.CAMERA)) {
      main.post { done(true) }
      return
    }
    try {
      permissions.askForPermissions(
        { result ->
          main.post { done(result[Manifest.permission.CAMERA]?.status == PermissionsStatus.GRANTED) }
        },
        Manifest.permission.CAMERA,
      )
    } catch (_: Exception) {
      main.post { done(false) }
    }
  }

  /** True when the camera permission isn't declared at all; otherwise asks for it. */
  suspend fun allowsCameraApp(context: Context, permissions: Permissions?): Boolean {
    // Android only blocks a camera-app intent when the app declares CAMERA without holding it, so
    // an undeclared permission needs no prompt.
    if (!declared(context)) return true
    return withContext(Dispatchers.Main) {
      suspendCancellableCoroutine { continuation -> request(permissions) { continuation.resume(it) } }
    }
  }
}
