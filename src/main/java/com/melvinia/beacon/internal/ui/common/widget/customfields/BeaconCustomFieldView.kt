/*
 * Contract shared by custom-field views: bind a field, then show a value or error, and read back
 * the field with its current value.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField

internal interface BeaconCustomFieldView {
    fun bind(field: BeaconCustomField)
    fun bindError(errorMessage: String)
    fun bindValue(customFieldValue: BeaconCustomFieldValue)
    val fieldAndValuePair: Pair<BeaconCustomField, BeaconCustomFieldValue>
}
