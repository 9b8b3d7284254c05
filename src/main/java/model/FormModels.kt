package model

import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.ui.model.BeaconAgent

/** Which contact-form fields are missing or invalid; the form may be sent when none is. */
data class MissingFormFields(
    val name: Boolean = false,
    val subject: Boolean = false,
    val message: Boolean = false,
    val email: Boolean = false,
    val customFields: List<CustomField> = emptyList(),
) {
    val isValid: Boolean get() = !name && !subject && !message && !email && customFields.isEmpty()
}

/** The agents shown above the contact form. */
data class AgentList(val agents: List<BeaconAgent>)

fun createMissingFormFields() = MissingFormFields()

fun List<BeaconAgent>.toAgentList() = AgentList(this)
