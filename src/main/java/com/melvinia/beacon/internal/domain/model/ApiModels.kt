package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.BeaconPaging
import com.melvinia.beacon.internal.core.model.CustomFieldValue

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

data class ConversationApi(val id: String, val subject: String?, val email: String?, val createdAt: String?)

data class ConversationThreadApi(
    val id: String,
    val body: String?,
    val createdBy: String?,
    val createdAt: String?,
    val attachmentIds: List<String> = emptyList(),
)

data class ConversationThreadsApi(val items: List<ConversationThreadApi>, val paging: BeaconPaging)

data class ConversationBody(
    val text: String,
    val email: String?,
    val name: String?,
    val subject: String?,
    val customFields: List<CustomFieldValue>,
    val attachmentIds: List<String>,
    val timeline: List<Map<String, String>>,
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

data class CustomField(val id: Int, val label: String, val type: String, val required: Boolean = false) {
    /** Set when a prefilled value stands for the field, so the form does not show it. */
    var hidden: Boolean = false

    fun isValidPrefilledValue(values: Map<Int, String>): Boolean = !values[id].isNullOrBlank()
}

/** The value a custom field has before the user picks or types one. */
val emptyCustomFieldValue = CustomFieldValue(-1, "")

data class CustomFieldsApi(val items: List<CustomField>)

data class TokenApi(val token: String)

/** What the user did before writing in, sent with a new conversation. */
sealed class TimelineEvent {
    data class Search(val query: String) : TimelineEvent()
    data class ArticleViewed(val id: String, val title: String) : TimelineEvent()
    class ChatStarted : TimelineEvent()

    companion object {
        @JvmStatic
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<Map<String, String>> = events.map {
            when (it) {
                is Search -> mapOf("type" to "search", "query" to it.query)
                is ArticleViewed -> mapOf("type" to "article", "id" to it.id, "title" to it.title)
                is ChatStarted -> mapOf("type" to "chat")
            }
        }
    }
}

/** A failed request, with the text shown to the user. */
class AttachmentUploadException(message: String) : Exception(message)
