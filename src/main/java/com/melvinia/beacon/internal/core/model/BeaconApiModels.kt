package com.melvinia.beacon.internal.core.model

/** The beacon's config as the support API serves it. */
data class BeaconConfigApi(
    val id: String = "",
    val display: DisplayConfigApi = DisplayConfigApi(),
    val labels: LabelsConfigApi = LabelsConfigApi(),
    val contactForm: ContactFormConfigApi = ContactFormConfigApi(),
    val authType: BeaconAuthType = BeaconAuthType.basic,
    /** Which home tabs the beacon shows (Answers, Ask) (whether Ask offers live chat: messaging.chatEnabled). */
    val docsEnabled: Boolean = true,
    val messagingEnabled: Boolean = true,
    val messaging: MessagingConfigApi = MessagingConfigApi(),
) {
    val allowAttachments: Boolean get() = contactForm.allowAttachments

    /** Only a config served for a beacon has an id. */
    fun isValid(): Boolean = id.isNotEmpty()
}

/** The live chat's switch and whether it asks for an email before the first message. */
data class MessagingConfigApi(
    val chatEnabled: Boolean = false,
    val requireEmail: Boolean = false,
    val allowAttachments: Boolean = false,
    val ratingsEnabled: Boolean = false,
    val emailTranscriptEnabled: Boolean = false,
    val chatHistoryEnabled: Boolean = false
)

data class DisplayConfigApi(val color: String = "#1292EE")

data class ContactFormConfigApi(
    val customFieldsEnabled: Boolean = false,
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val allowAttachments: Boolean = false,
)

@Suppress("EnumEntryName")
enum class BeaconAuthType { basic, secure }

data class BeaconPaging(val page: Int = 1, val pages: Int = 1, val count: Int = 0) {
    val hasMore: Boolean get() = page < pages
}

/** An entry of an article list: an article's preview or a link the beacon suggests. */
sealed class ArticleApi {
    data class ArticleDocPreview(val id: String, val name: String, val url: String? = null, val preview: String? = null) :
        ArticleApi()

    data class CustomLink(val title: String, val url: String) : ArticleApi()
}

data class CustomFieldValue(val id: Int, val value: String)

data class RegisterPushTokenRequestBodyApi(val token: String)

data class SubscribePushRequestBodyApi(val deviceId: String)

/** Turns a served suggestion into the article preview the lists show. */
internal class BeaconArticlesSuggestionConverter {
    fun map(suggestion: BeaconArticleSuggestion): ArticleApi = with(suggestion.suggestion) {
        if (suggestion.isALink()) {
            ArticleApi.CustomLink(name.orEmpty(), url.orEmpty())
        } else {
            ArticleApi.ArticleDocPreview(id.orEmpty(), name.orEmpty(), url, preview)
        }
    }
}
