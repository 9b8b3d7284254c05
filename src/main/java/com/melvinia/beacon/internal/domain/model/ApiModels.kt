package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.BeaconPaging
import com.melvinia.beacon.internal.core.model.CustomFieldValue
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

data class CustomField(val id: Int, val label: String, val type: String, val required: Boolean = false)

data class CustomFieldsApi(val items: List<CustomField>)

data class TokenApi(val token: String)

/** A failed request, with the text shown to the user. */
class NetworkException(message: String) : Exception(message)
