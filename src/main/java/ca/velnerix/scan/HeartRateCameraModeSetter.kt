/*
 * Only the exact string "back" selects back mode; any other value, even null, gives "front".
 */
package ca.velnerix.scan

internal object HeartRateCameraModeSetter : (HeartRateCameraView, String?) -> Unit {
  override fun invoke(view: HeartRateCameraView, value: String?) {
    view.mode = if (value == "back") "back" else "front"
  }
}
