package com.melvinia.beacon.internal.ui.common.widget.customfields

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * Implementations read the field given to bind, so bind comes before bindValue and
 * fieldAndValuePair.
 */
internal interface BeaconCustomFieldView {
    fun bind(field: BeaconCustomField)
    fun bindError(errorMessage: String)
    fun bindValue(customFieldValue: BeaconCustomFieldValue)
    val fieldAndValuePair: Pair<BeaconCustomField, BeaconCustomFieldValue>
}
