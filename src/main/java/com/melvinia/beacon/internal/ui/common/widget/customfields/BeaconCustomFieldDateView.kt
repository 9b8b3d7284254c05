package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField
import java.time.LocalDate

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
        val shown = runCatching { LocalDate.parse(fieldAndValuePair.second.value) }.getOrElse { LocalDate.now() }
        DatePickerDialog(context, { _, year, month, day ->
            bindValue(BeaconCustomFieldValue(customField.id, LocalDate.of(year, month + 1, day).toString()))
        }, shown.year, shown.monthValue - 1, shown.dayOfMonth).show()
    }
}
