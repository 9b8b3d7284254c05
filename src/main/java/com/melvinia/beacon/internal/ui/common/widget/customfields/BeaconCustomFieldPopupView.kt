/*
 * Base for custom-field views whose value comes from a picker rather than typing. The constructor
 * inflates the popup layout, and bind makes taps on the view, its input layout and its text box
 * all call the subclass's showPicker. The subclass passes the chosen value to bindValue, which
 * stores it, shows the label from getLabelFromValue and hands the field and value to the listener
 * given at construction. bind must run before bindValue or fieldAndValuePair, because both read
 * the lateinit customField.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.core.di.KoinAware
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import app.attachment.LocalizedStrings as StringResolver
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal abstract class BeaconCustomFieldPopupView : FrameLayout, BeaconCustomFieldView,
    KoinAware {

    internal lateinit var customField: BeaconCustomField
    private var customFieldValue = emptyCustomFieldValue

    /**
     * Called by bindValue with the bound field and the newly set value.
     */
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit

    private val stringResolver: StringResolver by getKoin().inject()
    /**
     * Looked up on first use, which works only after the constructor has inflated the layout into
     * this view.
     */
    private val inputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText by lazy { findViewById<EditText>(R.id.custom_field_popup_text) }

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
        View.inflate(context, R.layout.hs_beacon_view_custom_field_popup, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Sets a generic hint; bind later replaces it with the field's name through bindName.
        applyStrings()
    }

    private fun applyStrings() {
        inputLayout.hint = stringResolver.customFieldHint()
    }

    abstract fun showPicker()

    override fun bind(beaconCustomField: BeaconCustomField) {
        this.customField = beaconCustomField
        // All three targets open the picker, so a tap anywhere on the field, including the text
        // box, shows it.
        setOnClickListener { showPicker() }
        inputLayout.setOnClickListener { showPicker() }
        editText.setOnClickListener { showPicker() }
        bindName(customField)
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue
        bindValueLabel(customFieldValue)
        // The listener is told here because this view has no text watcher to report changes.
        dataValueChangedListener.invoke(customField, customFieldValue)
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    /**
     * Subclasses override this to turn a stored value into display text; by default the raw value
     * is shown.
     */
    open fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String =
        beaconCustomFieldValue.value

    private fun bindName(customField: BeaconCustomField) {
        inputLayout.hint =
            if (customField.required) {
                stringResolver.requiredLabel(customField.name)
            } else {
                customField.name
            }
    }

    private fun bindValueLabel(customFieldValue: BeaconCustomFieldValue) {
        val label = getLabelFromValue(customFieldValue)

        editText.setText(SpannableStringBuilder(label))

        // An empty label leaves any error from bindError in place, so clearing a value does not
        // hide a validation message.
        if (label.isNotEmpty()) {
            resetError()
        }
    }

    private fun resetError() {
        inputLayout.error = null
    }
}
