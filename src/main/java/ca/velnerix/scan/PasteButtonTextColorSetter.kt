/*
 * Writes a Color to the view's textColor as packed ARGB; null stays null.
 */
package ca.velnerix.scan

import android.graphics.Color

internal object PasteButtonTextColorSetter : (PasteButtonView, Color?) -> Unit {
  override fun invoke(view: PasteButtonView, value: Color?) {
    view.textColor = value?.toArgb()
  }
}
