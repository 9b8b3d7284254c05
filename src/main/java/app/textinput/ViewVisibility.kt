package app.textinput

import android.graphics.Color
import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun View.setVisible(visible: Boolean) = if (visible) show() else hide()

fun View.show(visible: Boolean) = setVisible(visible)

fun View.setVisibleIf(visible: Boolean) = setVisible(visible)

/** True when dark text reads better on this colour (relative luminance above one half). */
fun isLightColor(color: Int): Boolean =
    (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5

/** A click listener that ignores taps within half a second of the last one it took. */
fun View.setDebouncedClickListener(onClick: (View) -> Unit) {
    var lastClick: Long? = null
    setOnClickListener {
        val now = android.os.SystemClock.elapsedRealtime()
        if (lastClick.let { it == null || now - it >= 500L }) {
            lastClick = now
            onClick(it)
        }
    }
}

/** Fades the view out (and shrinks it when scale is set), then hides it and runs onEnd. */
fun View.animateView(
    scale: Boolean = false,
    duration: Long = 200L,
    delay: Long = 0L,
    onEnd: (() -> Unit)? = null
): android.view.ViewPropertyAnimator = animate().alpha(0f).setDuration(duration).setStartDelay(delay).apply {
    if (scale) scaleX(0f).scaleY(0f)
    withEndAction {
        hide()
        onEnd?.invoke()
    }
}

/** Scales the view back to the given size over duration milliseconds. */
fun View.scaleTo(scale: Float = 1f, duration: Long = 200L) {
    animate().scaleX(scale).scaleY(scale).setDuration(duration)
}

/** Makes the view opaque and full size again after an animation took it out. */
fun View.restoreAlpha() {
    alpha = 1f
    scaleX = 1f
    scaleY = 1f
}

fun View.setClickHandler(onClick: (View) -> Unit) = setOnClickListener { onClick(it) }

/** Shows this feedback view over backgroundGroup after delay ms, hiding the group (at once when cancel is set). */
fun View.showFeedback(backgroundGroup: View, cancel: Boolean = false, delay: Long = 0L) {
    if (cancel) backgroundGroup.animate().cancel()
    backgroundGroup.hide()
    alpha = 0f
    show()
    animate().alpha(1f).setStartDelay(delay)
}

fun View.fadeIn(duration: Long = 200L) {
    alpha = 0f
    show()
    animate().alpha(1f).setDuration(duration)
}

/** Sets the given margins (in pixels) of a view inside a layout with margins, keeping the others. */
fun View.setMargins(left: Int? = null, topMargin: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? android.view.ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, topMargin ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    layoutParams = params
}

/** Opens the soft keyboard for this view. */
fun View.showKeyboard() {
    (context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
        .showSoftInput(this, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
}
