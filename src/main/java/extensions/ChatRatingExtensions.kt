package extensions

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.attachment.Theme
import app.textinput.makeInvisible

/** The view helpers the chat's rating panel and header call (the same helpers app.textinput's Java statics hold). */
internal fun EditText.addTextWatcher(afterChanged: (Editable) -> Unit): TextWatcher =
    object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = afterChanged(s)
    }.also { addTextChangedListener(it) }

internal fun EditText.moveCursorToEnd() = setSelection(text.length)

internal fun EditText.moveCursorToStart() = setSelection(0)

internal fun EditText.requestKeyboardFocus() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

internal fun Activity.isInLandscape() =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/** Enabled: the theme's text colour on its primary colour; disabled: the platform's grey. */
internal fun Button.applyBeaconColorToButton(theme: Theme) {
    val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
    setTextColor(ColorStateList(states, intArrayOf(theme.textColor, 0xFF9E9E9E.toInt())))
    backgroundTintList = ColorStateList(states, intArrayOf(theme.primaryColor, 0xFFE0E0E0.toInt()))
}

internal fun View.fadeOut(duration: Long = 200L, hideOnComplete: Boolean = false) {
    animate().alpha(0f).setDuration(duration).withEndAction { if (hideOnComplete) makeInvisible() }
}

internal fun TextView.applyBeaconTextColor(theme: Theme) = setTextColor(theme.textColor)

internal fun ImageView.setTintedImageDrawable(drawableRes: Int, color: Int) =
    setImageDrawable(ContextCompat.getDrawable(context, drawableRes)?.mutate()?.also { DrawableCompat.setTint(it, color) })
