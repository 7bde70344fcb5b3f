// Stands in for Expo's permissions interface (expo-modules-core); the host's part answers from the app's grant state.
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun hasGrantedPermissions(vararg permissions: String): Boolean
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
