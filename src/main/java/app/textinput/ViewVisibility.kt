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

/** True when dark text reads better on this colour (relative luminance above one half). */
fun isLightColor(color: Int): Boolean =
    (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5

/** A click listener that ignores taps within half a second of the last one it took. */
fun View.setDebouncedClickListener(onClick: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = android.os.SystemClock.elapsedRealtime()
        if (now - lastClick >= 500L) {
            lastClick = now
            onClick(it)
        }
    }
}
