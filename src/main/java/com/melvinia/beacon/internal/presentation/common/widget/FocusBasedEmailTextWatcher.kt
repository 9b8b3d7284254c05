package com.melvinia.beacon.internal.presentation.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import app.attachment.Theme
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.core.di.KoinAware as KoinHolder
import org.koin.core.component.inject
import app.chat.EmailValidator.isValid as validateEmail
import app.textinput.TextInputStylesKt.applyErrorState

// While the field has focus, fires the validation event on every change and clears
// the error state of the parent input layout once the text is a valid email.
internal class FocusBasedEmailTextWatcher(
    private val editText: EditText,
    private val parentInputLayout: TextInputLayout,
    private val validationEvent: () -> Unit
) : KoinHolder, TextWatcher {
    private val colors: Theme by inject()

    override fun afterTextChanged(text: Editable) {
        // Changes made while unfocused, such as a programmatic setText, skip validation entirely.
        if (editText.hasFocus()) {
            validate(text)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * This only ever clears the error. An invalid value leaves the current state untouched.
     */
    private fun resetIfValid(textValue: Editable, colors: Theme) {
        if (validateEmail(textValue.toString())) {
            applyErrorState(parentInputLayout, false, colors, null)
        }
    }

    private fun validate(text: Editable) {
        // The event runs first, so a valid email always ends with any error the event set
        // synchronously cleared.
        validationEvent()
        resetIfValid(text, colors)
    }
}
