/*
 * Editable custom-field view for plain, numeric and multi-line text. The constructor inflates the
 * single-line layout, and bind sets the hint and input behaviour from the field's type, then
 * attaches a text watcher. Every edit, whether typed or made by bindValue, makes the watcher
 * rebuild the value from the field's id and the current text. It then clears any error once text
 * exists and passes the field and value to the listener. bind must run before bindValue or
 * fieldAndValuePair, because customField is lateinit.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.core.di.KoinAware
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import app.attachment.LocalizedStrings as StringResolver
import androidx.core.widget.doAfterTextChanged
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class BeaconCustomFieldSingleView : FrameLayout, BeaconCustomFieldView, KoinAware {

    private lateinit var customField: BeaconCustomField
    private var customFieldValue = emptyCustomFieldValue

    private val stringResolver: StringResolver by getKoin().inject()
    /**
     * Receives the field and its rebuilt value after every text change.
     */
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit

    private val inputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText by lazy { findViewById<EditText>(R.id.custom_field_text) }

    override val fieldAndValuePair: Pair<BeaconCustomField, BeaconCustomFieldValue>
        get() = customField to customFieldValue

    constructor(
        context: Context,
        dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) : this(context, null, dataValueChangedListener)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) : this(context, attrs, 0, dataValueChangedListener)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
        dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) : super(context, attrs, defStyle) {
        this.dataValueChangedListener = dataValueChangedListener
        View.inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    override fun bind(field: BeaconCustomField) {
        this.customField = field
        bindName(field)

        when (customField.type) {
            BeaconCustomFieldType.singleline -> {
                editText.inputType = InputType.TYPE_CLASS_TEXT
            }
            BeaconCustomFieldType.number -> {
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }
            BeaconCustomFieldType.multiline -> {
                with(editText) {
                    inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE

                    // setLines follows the inputType change because switching to a multi-line
                    // input type can reset the line limits.
                    setLines(
                        resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
                    )

                    // Replaces any filters already on the text box with a single length cap read
                    // from resources.
                    filters = arrayOf(
                        InputFilter.LengthFilter(
                            resources
                                .getInteger(R.integer.hs_beacon_message_multi_line_length)
                        )
                    )

                    // Text starts at the top-left of the taller box instead of being centred
                    // vertically.
                    gravity = Gravity.TOP or Gravity.LEFT
                }
            }
        }

        // Each bind call adds another watcher, so binding the same view twice makes every edit
        // report twice.
        editText.doAfterTextChanged {
            // Typing 42 stores a new value holding this field's id and 42, replacing whatever
            // bindValue stored.
            customFieldValue = BeaconCustomFieldValue(customField.id, it.toString())
            if (editText.text.isNotEmpty()) {
                resetError()
            }
            dataValueChangedListener.invoke(customField, customFieldValue)
        }
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue
        // Once bind has run, setText fires its watcher, which replaces the value just stored with
        // one rebuilt from the field's id and the text, and informs the listener.
        editText.setText(customFieldValue.value.toSpannableStringBuilder())
        // An empty value keeps any error shown by bindError.
        if (editText.text.isNotEmpty()) {
            resetError()
        }
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    /**
     * Example: a required field named Email gets the hint requiredLabel("Email"), while an
     * optional one gets just Email.
     */
    private fun bindName(customField: BeaconCustomField) {
        inputLayout.hint =
            if (customField.required) {
                stringResolver.requiredLabel(customField.name)
            } else {
                customField.name
            }
    }

    private fun resetError() {
        inputLayout.error = null
    }
}
