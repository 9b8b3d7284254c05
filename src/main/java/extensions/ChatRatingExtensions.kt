/*
 * Each function except fadeOut forwards its receiver as the first argument to the matching static
 * method of ActivityKt, EditTextKt, ImageViewKt or BeaconColorViewsKt, so the behaviour lives in
 * those helpers.
 */
package extensions

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.attachment.Theme
import app.textinput.ActivityKt
import app.textinput.BeaconColorViewsKt
import app.textinput.EditTextKt
import app.textinput.ImageViewKt
import app.textinput.makeInvisible

/** The chat's rating panel and header call app.textinput's helpers as Kotlin extensions; these hand on to them. */
internal fun EditText.addTextWatcher(afterChanged: (Editable) -> Unit): TextWatcher =
    EditTextKt.addTextWatcher(this, null, null) { afterChanged(it); Unit }

internal fun EditText.moveCursorToEnd() = EditTextKt.moveCursorToEnd(this)

internal fun EditText.moveCursorToStart() = EditTextKt.moveCursorToStart(this)

internal fun EditText.requestKeyboardFocus() = EditTextKt.requestKeyboardFocus(this)

internal fun Activity.isInLandscape() = ActivityKt.isInLandscape(this)

internal fun Button.applyBeaconColorToButton(theme: Theme) = BeaconColorViewsKt.applyBeaconColorToButton(this, theme)

/**
 * Animates alpha to 0 over duration milliseconds and, when hideOnComplete is set, makes the view
 * invisible once the animation ends. Alpha stays 0 in both cases, so showing the view again also
 * needs its alpha restored.
 */
internal fun View.fadeOut(duration: Long = 200L, hideOnComplete: Boolean = false) {
    animate().alpha(0f).setDuration(duration).withEndAction { if (hideOnComplete) makeInvisible() }
}

internal fun TextView.applyBeaconTextColor(theme: Theme) = BeaconColorViewsKt.applyBeaconTextColor(this, theme)

internal fun ImageView.setTintedImageDrawable(drawableRes: Int, color: Int) =
    ImageViewKt.setTintedImageDrawable(this, drawableRes, color)
