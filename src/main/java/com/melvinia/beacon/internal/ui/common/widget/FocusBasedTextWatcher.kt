/*
 * A text watcher that, after each edit made while its field has focus, runs the supplied
 * validation callback and then passes the text to resetIfNotEmpty on the surrounding input layout.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.ui.extensions.resetIfNotEmpty

class FocusBasedTextWatcher(
    private val editText: EditText,
    private val parentInputLayout: TextInputLayout,
    private val validationEvent: () -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(text: Editable) {
        // Edits made while the field is unfocused trigger neither step.
        if (editText.hasFocus()) {
            validateAndReset(text)
        }
    }

    private fun validateAndReset(text: Editable) {
        validationEvent()
        parentInputLayout.resetIfNotEmpty(text)
    }
}
