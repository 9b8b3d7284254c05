package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.BeaconPaging
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.internal.ui.model.ApiTimelineEvent

data class ArticleFeedbackBodyApi(val helpful: Boolean, val feedback: String? = null)

data class ConversationPreviewApi(
    val id: String,
    val subject: String?,
    val preview: String?,
    val updatedAt: String?,
    val threadCount: Int = 0,
)

data class BeaconConversationsApi(val items: List<ConversationPreviewApi>, val paging: BeaconPaging)

data class BeaconConversationsCountApi(val count: Int)

/** A conversation with its first thread; the conversation screen adds its first page of threads and their count. */
data class ConversationApi(
    val id: String,
    val subject: String?,
    val email: String?,
    val createdAt: String?,
    val threads: List<ConversationThread> = emptyList(),
    val threadCount: Int = 0,
    val firstThread: ConversationThreadPreviewApi = ConversationThreadPreviewApi(null, "", null, createdAt ?: ""),
    val linkedArticleIds: Map<String, String> = emptyMap(),
)

/** A message in a conversation, or a chat with its transcript; createdBy is null for a bot's. */
data class ConversationThreadApi(
    val id: String,
    val body: String = "",
    val createdBy: ThreadAuthor? = null,
    val createdAt: String = "",
    val attachmentIds: List<String> = emptyList(),
    val attachments: List<BeaconAttachment> = emptyList(),
    val type: ConversationType = ConversationType.MESSAGE,
    val transcript: Transcript? = null,
    val customerViewed: Boolean = false,
)

typealias ConversationThread = ConversationThreadApi

enum class ConversationType { MESSAGE, CHAT }

/** Who wrote a thread: the customer (isSelf) or an agent. */
data class ThreadAuthor(
    val isSelf: Boolean,
    val id: Int = 0,
    val name: String = "",
    val initials: String = "",
    val image: String? = null,
)

data class ConversationThreadPreviewApi(val id: String?, val preview: String, val createdBy: ThreadAuthor?, val createdAt: String)

data class Transcript(val agents: List<BeaconAgent>, val events: List<TranscriptEvent>)

data class TranscriptEvent(val author: ThreadAuthor, val body: String, val createdAt: String, val attachments: List<BeaconAttachment> = emptyList())

data class ThreadInfo(val id: String, val title: String)

object Page {
    object Utils {
        fun hasMorePages(total: Int, loaded: Int): Boolean = loaded < total
    }
}

data class ConversationThreadsApi(val items: List<ConversationThreadApi>, val paging: BeaconPaging)

data class ConversationBody(
    val text: String,
    val email: String?,
    val name: String?,
    val subject: String?,
    val customFields: List<CustomFieldValue>,
    val attachmentIds: List<String>,
    val timeline: List<ApiTimelineEvent>,
    val contextInfo: Map<String, String>,
)

data class ConversationReplyBody(val text: String, val attachmentIds: List<String>)

data class CustomerBody(
    val name: String?,
    val company: String?,
    val jobTitle: String?,
    val avatar: String?,
    val attributes: Map<String, String>,
)

@Suppress("EnumEntryName")
enum class CustomerStatus { created, updated, unchanged }

data class CustomerActionResponseApi(val status: CustomerStatus)

data class CustomField(
    val id: Int,
    val label: String,
    val type: String,
    val required: Boolean = false,
    val options: List<CustomFieldOption> = emptyList(),
) {
    /** Set when a prefilled value stands for the field, so the form does not show it. */
    var hidden: Boolean = false

    val name: String get() = label

    fun isValidPrefilledValue(values: Map<Int, String>): Boolean = !values[id].isNullOrBlank()
}

/** One choice of a dropdown custom field; the field's value is the choice's id. */
data class CustomFieldOption(val id: Int, val label: String)

/** The value a custom field has before the user picks or types one. */
val emptyCustomFieldValue = CustomFieldValue(-1, "")

data class CustomFieldsApi(val items: List<CustomField>)

data class TokenApi(val token: String)

/** Why a picked file can't be attached: FileTooLarge, InvalidExtension, or a failed copy. */
typealias AttachmentUploadException = com.melvinia.beacon.internal.ui.model.AttachmentError
/** A failed request, with the text shown to the user. */
class NetworkException(message: String) : Exception(message)
