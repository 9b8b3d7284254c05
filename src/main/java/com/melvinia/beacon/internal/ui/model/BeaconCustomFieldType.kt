package com.melvinia.beacon.internal.ui.model

/** The custom-field types the form's views tell apart, as CustomField.type names them. */
@Suppress("ObjectPropertyName")
internal object BeaconCustomFieldType {
    const val singleline = "singleline"
    const val multiline = "multiline"
    const val number = "number"
    const val dropdown = "dropdown"
    const val date = "date"
}
