package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField
import java.util.Calendar
import java.util.Locale

/**
 * A date custom field: the picker opens on the field's date (today when it has none) and the value
 * is the picked day as yyyy-MM-dd.
 */
internal class BeaconCustomFieldDateView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BeaconCustomFieldPopupView(context, attrs, defStyle, dataValueChangedListener) {

    override fun showPicker() {
        // yyyy-MM-dd split into its numbers; today when the field has no date yet
        val today = Calendar.getInstance()
        val shown = fieldAndValuePair.second.value.split("-").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 3 }
            ?: listOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH))
        DatePickerDialog(context, { _, year, month, day ->
            bindValue(BeaconCustomFieldValue(customField.id, String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)))
        }, shown[0], shown[1] - 1, shown[2]).show()
    }
}
