/*
 * Hosts one Material button that fills the whole view. When tapped, it reads the first clipboard
 * item as text and sends it to JS in an onPaste event under a text key. Each colour prop set from
 * JS restyles the button, and onLayout sizes the button to the view and rounds its ends.
 */
package ca.velnerix.scan

import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.viewevent.ViewEventCallback
import expo.modules.kotlin.views.ExpoView

/**
 * A rounded "Paste" button with a clipboard icon. Tapped → emits the clipboard text to JS.
 */
class PasteButtonView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  /** Button fill colour from JS. */
  var color: Int? = null
    set(value) { field = value; restyle() }

  /** Text and icon colour from JS. */
  var textColor: Int? = null
    set(value) { field = value; restyle() }

  private val onPaste: ViewEventCallback<Map<String, Any>> by MapEventDispatcher()

  /**
   * The theme wrapper gives the button a Material 3 theme to take its styling from, whatever theme
   * the host uses.
   */
  private val button: MaterialButton =
    MaterialButton(
      ContextThemeWrapper(
        context,
        com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar
      )
    )
  init {
    button.text = ScanText.t("Paste")
    button.isAllCaps = false
    button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    button.setIconResource(R.drawable.velnerix_scan_paste)
    button.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
    button.insetTop = 0
    button.insetBottom = 0
    button.setOnClickListener { paste() }
    addView(button)
  }

  private fun restyle() {
    // A null prop leaves the current tint in place rather than resetting it.
    color?.let { button.backgroundTintList = ColorStateList.valueOf(it) }
    textColor?.let {
      button.setTextColor(it)
      button.iconTint = ColorStateList.valueOf(it)
      // The ripple uses the text colour at alpha 0x33, which is 51 of 255, or about a fifth
      // opacity.
      button.rippleColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(it, 0x33))
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val w = r - l
    val h = b - t
    button.measure(
      View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
    )
    button.layout(0, 0, w, h)
    // Half the height makes a pill shape: a view 48 px tall gets a 24 px radius. The radius is
    // recomputed on every layout because the height can change.
    button.cornerRadius = h / 2
  }

  private fun paste() {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // An empty or missing clip, or a first item with no text, yields the empty string, so the
    // event always carries a text value.
    val text =
      clipboard?.primaryClip?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)?.text?.toString() ?: ""
    onPaste(mapOf("text" to text))
  }
}
