/*
 * Writes a Color to the view's color as packed ARGB; null stays null.
 */
package ca.velnerix.scan

import android.graphics.Color

internal object PasteButtonColorSetter : (PasteButtonView, Color?) -> Unit {
  override fun invoke(view: PasteButtonView, value: Color?) {
    view.color = value?.toArgb()
  }
}
