/*
 * Shows the field's options in a list dialog and maps the tapped row back to a value. An optional
 * field gets a blank row ahead of the option labels. bindValue carries the chosen value on, and
 * getLabelFromValue turns a stored id back into the label the box shows.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import app.attachment.LocalizedStrings as StringResolver
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField

/**
 * A dropdown custom field: the picker lists the field's options (after "Leave blank" when the
 * field is optional); the value is the chosen option's id and the box shows its label.
 */
internal class BeaconCustomFieldDropdownView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BeaconCustomFieldPopupView(context, attrs, defStyle, dataValueChangedListener) {

    /**
     * Resolved lazily through Koin, so it is first looked up when an optional field's picker
     * opens.
     */
    private val stringResolver: StringResolver by getKoin().inject()

    override fun showPicker() {
        val options = customField.options
        // A required field gets no blank row, so blank.size is 0 or 1 and row indexes line up with
        // options after subtracting it.
        val blank = if (customField.required) emptyList() else listOf(stringResolver.customFieldLeaveBlankText)
        val labels = blank + options.map { it.label }
        // For example, an optional field with options A (id 7) and B (id 9) lists [Leave blank, A,
        // B]; tapping row 2 binds options[1].id as "9", and tapping row 0 binds "".
        AlertDialog.Builder(context)
            .setTitle(customField.name)
            .setItems(labels.toTypedArray()) { _, which ->
                val value = if (which < blank.size) "" else options[which - blank.size].id.toString()
                bindValue(BeaconCustomFieldValue(customField.id, value))
            }
            .show()
    }

    /**
     * Matches on the id's string form, the same form showPicker binds; an empty or unknown value
     * yields an empty label.
     */
    override fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String =
        customField.options.firstOrNull { it.id.toString() == beaconCustomFieldValue.value }?.label.orEmpty()
}
