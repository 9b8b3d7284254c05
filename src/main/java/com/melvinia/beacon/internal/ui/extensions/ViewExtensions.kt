/*
 * Extension helpers that colour Android and Material views from a BeaconColours theme, using its
 * primaryColour, accentColour and alternateColour, plus small UI utilities for snackbars, hiding
 * the keyboard, clearing input errors, rendering HTML with images and links, and setting
 * RecyclerView item margins in dp. The functions share no state. Two private constants tie them
 * together: a secondary-text alpha used for reduced-alpha text and unselected tabs, and a
 * brightness threshold used to choose an image tint that stays visible on light backgrounds.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import app.attachment.Theme as BeaconColours
import com.melvinia.beacon.internal.ui.common.widget.GlideImageGetter
import com.melvinia.beacon.ui.R
import kotlin.math.roundToInt

/**
 * Alpha out of 255, so 180 leaves the accent colour at about 71% opacity.
 */
private const val defaultAlphaForSecondaryText = 180

/**
 * The weighted brightness is a 0 to 255 average, because the weights 219, 522 and 49 sum to 790.
 * White (255,255,255) gives 255 and passes; pure green gives rint(168.5) = 168 and passes; pure
 * red gives rint(70.7) = 71 and fails.
 */
private const val luminanceThreshold = 138

/**
 * Resolves the string resource and delegates to the String overload, so both overloads show the
 * same snackbar.
 */
internal fun View.snack(
    @StringRes messageRes: Int,
    length: Int = Snackbar.LENGTH_LONG
) {
    snack(resources.getString(messageRes), length)
}

internal fun View.snack(
    message: String,
    length: Int = Snackbar.LENGTH_LONG
) {
    Snackbar.make(this, message, length).show()
}

internal fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Clears the error only once the text is non-empty, so an empty field keeps any error already
 * shown.
 */
internal fun TextInputLayout.resetIfNotEmpty(textValue: Editable) {
    if (textValue.isNotEmpty()) error = null
}

internal fun View.applyBeaconColour(beaconColours: BeaconColours) =
    setBackgroundColor(beaconColours.primaryColour())

internal fun ViewGroup.applyBeaconColour(beaconColours: BeaconColours) =
    setBackgroundColor(beaconColours.primaryColour())

internal fun RecyclerView.applyBeaconColour(beaconColours: BeaconColours) {
    // primaryColour() is read inside createEdgeEffect, so the colour is taken each time the
    // RecyclerView creates an overscroll effect.
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect =
            EdgeEffect(view.context).apply {
                color = beaconColours.primaryColour()
            }
    }
}

internal fun TextView.applyBeaconTextColour(beaconColours: BeaconColours) =
    setTextColor(beaconColours.accentColour())

internal fun TextView.applyReducedAlphaBeaconTextColour(beaconColours: BeaconColours) =
    setTextColor(
        ColorUtils.setAlphaComponent(
            beaconColours.accentColour(),
            defaultAlphaForSecondaryText
        )
    )

/**
 * The selected indicator and selected tab text use the full accent colour, while unselected tab
 * text uses the accent at alpha 180.
 */
internal fun TabLayout.applyBeaconColour(beaconColours: BeaconColours) {
    setSelectedTabIndicatorColor(beaconColours.accentColour())
    setBackgroundColor(beaconColours.primaryColour())
    setTabTextColors(
        ColorUtils.setAlphaComponent(beaconColours.accentColour(), defaultAlphaForSecondaryText),
        beaconColours.accentColour()
    )
}

/**
 * The background is tinted with the primary colour, and the tint is skipped when contentBackground
 * is null. The icon is tinted with the accent colour.
 */
internal fun FloatingActionButton.applyBeaconColor(beaconColours: BeaconColours) {
    val primaryColour = beaconColours.primaryColour()
    val alternateColour = beaconColours.accentColour()

    contentBackground?.tint(primaryColour)
    drawable.tint(alternateColour)
}

/**
 * SRC_ATOP paints the colour only where the drawable already has pixels, so the icon keeps its
 * shape.
 */
internal fun Drawable.tint(@ColorInt color: Int) {
    this.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * An existing background is tinted so that its shape is kept; a button with no background gets a
 * plain primary-colour ColorDrawable.
 */
internal fun Button.applyBeaconColor(beaconColours: BeaconColours) {
    if (background != null) {
        DrawableCompat.setTint(background, beaconColours.primaryColour())
    } else {
        background = ColorDrawable(beaconColours.primaryColour())
    }
}

/**
 * Enabled buttons take the primary tint through applyBeaconColor. Disabled buttons get the fixed
 * disabled colour resource tinted onto their current background.
 */
internal fun Button.setEnabledAndApplyBackgroundColor(
    isEnabled: Boolean,
    beaconColours: BeaconColours
) {
    setEnabled(isEnabled)

    if (isEnabled) {
        applyBeaconColor(beaconColours)
    } else {
        DrawableCompat.setTint(
            background,
            ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg)
        )
    }
}

internal fun ImageView.applyBeaconColor(beaconColours: BeaconColours) =
    ImageViewCompat.setImageTintList(
        this,
        ColorStateList.valueOf(beaconColours.primaryColour())
    )

/**
 * If the primary colour passes the brightness threshold, the alternate colour is used instead. For
 * example, a white primary tints the image with alternateColour.
 */
internal fun ImageView.applyBeaconColorWhenOnLightBackground(beaconColours: BeaconColours) =
    ImageViewCompat.setImageTintList(
        this,
        ColorStateList.valueOf(
            if (beaconColours.primaryColour().isLuminanceMoreThanVisualThreshold()) {
                beaconColours.alternateColour()
            } else {
                beaconColours.primaryColour()
            }
        )
    )

internal fun Menu.tintItems(@ColorInt color: Int) {
    for (i in 0 until this.size()) {
        val item: MenuItem = this.getItem(i)
        item.icon?.let {
            // mutate gives this icon its own state, so the tint does not reach other drawables
            // loaded from the same resource.
            it.mutate()
            it.tint(color)
        }
    }
}

internal fun ProgressBar.applyBeaconColor(beaconColours: BeaconColours) {
    // Only the indeterminate drawable is tinted; a determinate progress drawable keeps its
    // colours.
    indeterminateTintList = ColorStateList.valueOf(beaconColours.primaryColour())
}

// Weighted perceived brightness of the colour, compared against a fixed threshold
internal fun Int.isLuminanceMoreThanVisualThreshold() =
    Math.rint(
        (Color.red(this) * 219.0 + Color.green(this) * 522.0 + Color.blue(this) * 49.0) / 790.0
    ) >= luminanceThreshold

internal fun TextView.formatTextAsHtmlWithImages() {
    // Null or empty text is left untouched.
    if (!text.isNullOrEmpty()) {
        val imageGetter = GlideImageGetter(this)
        text = HtmlCompat.fromHtml(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and above, the text first passes through
                // replaceHtmlListTagsWithCustomListTags; older versions parse the raw text. Both
                // paths use the same image getter and tag handler.
                HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(text.toString())
            } else {
                text.toString()
            }, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, HtmlListTagHandler()
        )

        // Runs after HTML parsing, so links are found in the displayed text.
        LinkifyCompat.addLinks(this, Linkify.ALL)
    }
}

internal fun ViewGroup.changeMarginLeft(left: Float) {
    // The cast requires the view to be a direct child of a RecyclerView. The other three margins
    // are set to 0, and reassigning layoutParams makes the view lay out again.
    val layoutParams = this.layoutParams as RecyclerView.LayoutParams
    layoutParams.setMargins(left.toPixels(resources), 0, 0, 0)
    this.layoutParams = layoutParams
}

internal fun ViewGroup.changeMarginRight(right: Float) {
    // Same as the left variant, but only the right margin is kept non-zero.
    val layoutParams = this.layoutParams as RecyclerView.LayoutParams
    layoutParams.setMargins(0, 0, right.toPixels(resources), 0)
    this.layoutParams = layoutParams
}

internal fun ViewGroup.changeMarginTop(top: Float) {
    // Same as the left variant, but only the top margin is kept non-zero.
    val layoutParams = this.layoutParams as RecyclerView.LayoutParams
    layoutParams.setMargins(0, top.toPixels(resources), 0, 0)
    this.layoutParams = layoutParams
}

internal fun ViewGroup.changeMarginBottom(bottom: Float) {
    // Same as the left variant, but only the bottom margin is kept non-zero.
    val layoutParams = this.layoutParams as RecyclerView.LayoutParams
    layoutParams.setMargins(0, 0, 0, bottom.toPixels(resources))
    this.layoutParams = layoutParams
}

/**
 * Converts dp to pixels using the display density and rounds the result. For example, 16f at
 * density 2.0 gives 32, and 3f at density 1.5 gives 4.5, which rounds to 5.
 */
internal fun Float.toPixels(resources: Resources): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, resources.displayMetrics).roundToInt()
}
