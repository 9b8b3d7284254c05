/*
 * Collects an email address and hands it to a caller-supplied callback as a SetLogin action. The
 * constructor inflates the layout into this view first, and the lazily found child views rely on
 * that. onFinishInflate colours the save button and fills in texts from the injected resolver.
 * setListener must be called before the save button or the keyboard's done action does anything.
 * The render methods put a validation error on the field layout, and typing clears it.
 */
package com.melvinia.beacon.internal.ui.common.widget

import com.melvinia.beacon.internal.core.di.KoinAware
import app.state.LoginAction as EmailPromptAction
import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.attachment.Theme as BeaconColours
import app.attachment.LocalizedStrings as StringResolver
import androidx.core.widget.doAfterTextChanged
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

/**
 * Prompt that lets the user enter and save their email address.
 */
internal class BeaconEmailPromptView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), KoinAware {

  /**
   * Looked up on first use, which only works once the init block has inflated the layout into this
   * view.
   */
  private val saveEmailButton: Button by lazy {
    findViewById<Button>(R.id.save_email_button)
  }

  private val emailLayout: TextInputLayout by lazy {
    findViewById<TextInputLayout>(R.id.email_prompt_layout)
  }

  private val email: TextInputEditText by lazy {
    findViewById<TextInputEditText>(R.id.email_prompt_email)
  }

  private val promptTitle: AppCompatTextView by lazy {
    findViewById<AppCompatTextView>(R.id.email_prompt_text)
  }

  private val stringResolver by inject<StringResolver>()
  private val colours by inject<BeaconColours>()

  /**
   * Inflation must come before the text watcher is added, because reading email forces its lazy
   * lookup.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_email_prompt, this, true)

    // Clears the field's and its layout's error once any text is typed. Emptying the field leaves
    // the error as it is.
    email.doAfterTextChanged { resetError(email, it!!) }
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    saveEmailButton.applyBeaconColor(colours)
    saveEmailButton.applyBeaconTextColour(colours)
    applyStrings()
  }

  private fun applyStrings() {
    saveEmailButton.text = stringResolver.continueToText
    emailLayout.hint = stringResolver.emailAddressLabel
    promptTitle.text = stringResolver.confirmEmailToViewConversations
  }

  fun renderInvalidEmail() {
    emailLayout.error = stringResolver.emailValidationText
  }

  fun renderMissingEmail() {
    emailLayout.error = stringResolver.emailValidationText
  }

  fun setListener(buttonClick: (EmailPromptAction) -> Unit) {
    saveEmailButton.setOnClickListener {
      withAction(buttonClick)
    }

    email.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        withAction(buttonClick)
      }

      // Returning false leaves the editor action unhandled, so the system's default handling for
      // it still runs after the callback.
      false
    }
  }

  private fun resetError(editText: EditText, text: Editable) {
    if (text.isNotEmpty()) {
      editText.error = null
      emailLayout.error = null
    }
  }

  private fun withAction(action: (EmailPromptAction) -> Unit) =
    EmailPromptAction.SetLogin(email.text.toString()).let(action)
}
