package app.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

/** A new conversation as the contact form sends it: the typed fields, custom-field values and picked files. */
data class MessageDraft(
    val name: String = "",
    val email: String = "",
    val subject: String = "",
    val message: String = "",
    val customFieldValues: Map<CustomField, CustomFieldValue> = emptyMap(),
    val attachments: List<String> = emptyList(),
) {
    private var uploadedAttachmentIds: List<String> = emptyList()

    /** The ids the support API gave the uploaded attachments, sent with the conversation. */
    fun setAttachmentIds(ids: List<String>) {
        uploadedAttachmentIds = ids
    }

    fun attachmentIds(): List<String> = uploadedAttachmentIds

    fun customFieldValuesById(): Map<Int, String> = customFieldValues.entries.associate { it.key.id to it.value.value }
}
