package com.melvinia.beacon.internal.ui.common.widget

import com.melvinia.beacon.internal.core.di.KoinAware
import mvi.MessageOutcome
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import app.attachment.Theme as BeaconColours
import app.attachment.LocalizedStrings as StringResolver
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

/**
 * Displays error and empty states to the user, with an "Retry" action.
 */
internal class BeaconErrorView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

  private val stringResolver by inject<StringResolver>()
  private val colours by inject<BeaconColours>()

  override fun onFinishInflate() {
    super.onFinishInflate()
    // Children exist only after XML inflation finishes, so every findViewById below assumes this
    // view came from a layout file.
    View.inflate(context, R.layout.hs_beacon_view_error, this)
  }

  private fun setCustomAction(
    buttonText: String,
    onClick: (() -> Unit)? = null
  ) {
    // With a null onClick the button is hidden and buttonText is ignored.
    if (onClick != null) {
      findViewById<Button>(R.id.beaconErrorActionButton).apply {
        text = buttonText
        show()
        setOnClickListener { onClick() }
      }
    } else {
      findViewById<Button>(R.id.beaconErrorActionButton).apply {
        hide()
      }
    }
  }

  private fun setRetry(onRetry: (() -> Unit)? = null) {
    setCustomAction(stringResolver.tryAgainLabel, onRetry)
  }

  private fun updateAndShow(title: String, description: String, @DrawableRes imageRes: Int) {
    findViewById<AppCompatTextView>(R.id.beaconErrorTitle).apply {
      // An empty title hides the title view. showError(error) and showMisconfiguredError pass ""
      // to rely on this.
      text = title
    }.show(title.isNotEmpty())

    findViewById<AppCompatTextView>(R.id.beaconErrorDescription).apply {
      // The description is always shown, even when empty.
      text = description
    }.show()

    findViewById<ImageView>(R.id.beaconErrorImage).apply {
      setImageResource(imageRes)
    }

    // Makes the whole view visible, so callers don't have to.
    this.show()
  }

  /**
   * Displays the message for [error] to the user, with an optional retry action.
   */
  fun showError(error: MessageOutcome.Error, onRetry: (() -> Unit)? = null) {
    setRetry(onRetry)
    // The "" title hides the title view, leaving only the message for error.code.
    updateAndShow("", stringResolver.getErrorMessage(error.throwable), R.drawable.hs_beacon_ic_error)
  }

  /**
   * Displays the [title] and [description] to the user, with an optional retry action.
   */
  fun showError(title: String, description: String, onRetry: (() -> Unit)? = null) {
    setRetry(onRetry)
    updateAndShow(title, description, R.drawable.hs_beacon_error_blocks)
  }

  /**
   * Displays an empty state with the [title], [description] and an optional action
   * to the user.
   */
  fun showEmpty(
    title: String,
    description: String,
    actionButtonText: String = "",
    onClick: (() -> Unit)? = null
  ) {
    // The button shows only when onClick is given. An empty default label would then appear blank.
    setCustomAction(actionButtonText, onClick)
    updateAndShow(title, description, R.drawable.hs_beacon_ic_search_empty)
  }

  /**
   * Display a "Beacon misconfigured" error, with no action.
   */
  fun showMisconfiguredError() {
    // Hidden here so an action left by an earlier show call doesn't linger on screen.
    findViewById<Button>(R.id.beaconErrorActionButton).apply {
      hide()
    }

    updateAndShow("", stringResolver.configErrorText, R.drawable.hs_beacon_ic_config_error)
  }
}
