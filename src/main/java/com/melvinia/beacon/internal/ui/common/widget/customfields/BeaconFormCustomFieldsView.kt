package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import beacon.ui.state.FormState
import com.melvinia.beacon.internal.core.di.KoinAware
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import app.attachment.LocalizedStrings as StringResolver
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType
import org.koin.core.component.inject

/**
 * Shows one child view per visible custom field. Hidden fields get no view; only their prefilled
 * values are kept, so values() still reports them.
 */
internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0

) : LinearLayout(context, attrs, defStyle), KoinAware {

    private val stringResolver : StringResolver by inject()
    /**
     * Keyed by field id in insertion order, so values() lists visible fields in the order they
     * were configured.
     */
    private val childViews = linkedMapOf<Int, BeaconCustomFieldView>()
    private val hiddenPrefilledCustomFields =
        linkedMapOf<BeaconCustomField, BeaconCustomFieldValue>()

    private fun addCustomFieldView(
        field: BeaconCustomField,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        prefilledValue: String?
    ) {
        val fv = when (field.type) {
            BeaconCustomFieldType.dropdown -> BeaconCustomFieldDropdownView(
                context, null, 0, dataValueChanged
            )

            BeaconCustomFieldType.date -> BeaconCustomFieldDateView(
                context, null, 0, dataValueChanged
            )

            else -> BeaconCustomFieldSingleView(
                context, null, 0, dataValueChanged
            )
        }

        fv.id = ViewCompat.generateViewId()
        addView(fv)
        fv.bind(field)
        addPrefilled(fv, field.id, prefilledValue)
        childViews[field.id] = fv as BeaconCustomFieldView
    }

    private fun addPrefilled(
        fieldView: BeaconCustomFieldView,
        customFieldId: Int,
        prefilledValue: String?
    ) {
        // Null or blank prefills, such as "  ", leave the field empty.
        if (prefilledValue != null && prefilledValue.isNotBlank()) {
            val prefilledValueFieldValue = BeaconCustomFieldValue(customFieldId, prefilledValue)
            fieldView.bindValue(prefilledValueFieldValue)
        }
    }

    /**
     * In the case there are any hidden fields we must avoid having
     * to create real views for them.
     * We cache the prefilled value that is available for them and
     * return it once `values()` is called.
     * From point of view of the user of this view it's like we just returned
     * them the value of a field with a field view, even though
     * there is none available.
     */
    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hidden: List<BeaconCustomField>,
        prefilledValues: Map<Int, String>
    ) {
        // A hidden field with no prefilled value gets no entry, so values() leaves it out
        // entirely.
        hidden.forEach { field ->
            prefilledValues[field.id]?.run {
                hiddenPrefilledCustomFields[field] =
                    BeaconCustomFieldValue(
                        field.id,
                        this
                    )
            }
        }
    }

    private fun initViews(
        list: List<BeaconCustomField>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        prefillValues: Map<Int, String>
    ) {
        for (field in list) {
            /**
             * We ignore hidden fields when creating the views
             * since they will never show in the UI
             * We still keep a reference to the hidden field so we can
             * add up the prefilled value added to their value.
             * However this is different to field carrying an actual view
             *
             * Yet this information is required so we don't skip sending
             * the value of the hidden fields
             */
            if (field.hidden) continue
            addCustomFieldView(
                field,
                dataValueChanged = dataValueChanged,
                prefilledValue = prefillValues[field.id]
            )
        }
    }

    private fun renderCustomFields(
        customFieldsEnabled: Boolean,
        customFields: List<BeaconCustomField>,
        missingRequiredFields: List<BeaconCustomField>,
        prefillValues: Map<Int, String>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        // Early call to hide all views related to this.
        if (!customFieldsEnabled || customFields.isEmpty()) {
            this.removeAllViews()
            this.childViews.clear()
            this.hiddenPrefilledCustomFields.clear()
            hide()
            return
        }

        //Init all views, one per every field configures so far by concrete class
        if (childViews.isEmpty()) {
            initViews(customFields, dataValueChanged, prefillValues)
        }

        // Runs on every render. Entries are keyed by field, so repeats overwrite rather than
        // duplicate.
        val hidden = customFields.filter { it.hidden }
        cacheHiddenCustomViewsWithTheirPrefilledValue(hidden, prefillValues)
        renderMissingRequiredFields(missingRequiredFields)
        show()
    }

    private fun renderMissingRequiredFields(missingFields: List<BeaconCustomField>) {
        // If no missing fields means the fields previous flagged as required does not need any separate error visualisation UI.
        if (missingFields.isEmpty()) {
            return
        }
        // Apply errors for all the missing fields
        for (field in missingFields) {
            // Hidden fields have no view, so a missing hidden field gets no error shown.
            val fieldView = childViews[field.id]
            fieldView?.bindError(stringResolver.getRequiredCustomFieldMessage(field.name))
        }
    }

    /**
     * True when every required field in values() has a non-empty value. A required hidden field
     * without a prefill is absent from values(), so it is not checked.
     */
    fun areCustomFieldsValid(): Boolean {
        val values = values()

        var requiredFields = linkedMapOf<BeaconCustomField, BeaconCustomFieldValue>()

        for (entry in values.entries) {
            if (entry.key.required) {
                requiredFields[entry.key] = entry.value
            }
        }

        return if (requiredFields.isEmpty()) true else {
            requiredFields.all { it.value.value.isNotEmpty() }
        }
    }

    fun render(
        state: FormState,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        // Any other state is ignored and the view keeps its previous content.
        if (state is FormState.FormData) {
            with(state) {
                val item = contactFormConfigApi
                renderCustomFields(
                    item.customFieldsEnabled,
                    customFields,
                    missingFields.customFields,
                    if (customFieldValues.isEmpty()) {
                        prefill.customFieldValues
                    } else {
                        customFieldValues
                    },
                    dataValueChanged
                )
            }
        }
    }

    fun values(): Map<BeaconCustomField, BeaconCustomFieldValue> {
        val r = linkedMapOf<BeaconCustomField, BeaconCustomFieldValue>()
        for (entry in childViews.values) {
            val fieldAndValuePair = entry.fieldAndValuePair
            r[fieldAndValuePair.first] = fieldAndValuePair.second
        }

        // Hidden fields come after the visible ones in iteration order.
        r.putAll(hiddenPrefilledCustomFields)

        return r
    }
}
