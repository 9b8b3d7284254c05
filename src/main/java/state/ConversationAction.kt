/*
 * Actions the conversation screen sends its reducer. LoadMore pairs an id with a page number, and
 * ArticleLink carries a URL together with a map of linked article URLs.
 */
package state

import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import mvi.Action

/** What the conversation screen asks of its reducer. */
sealed class ConversationAction : Action {
    data class ShowConversation(val id: String) : ConversationAction()
    data class LoadMore(val id: String, val page: Int) : ConversationAction()
    data class MarkAsRead(val id: String) : ConversationAction()
    object Dismiss : ConversationAction()
    data class DownloadAttachment(val id: String, val attachment: BeaconAttachment) : ConversationAction()
    data class ArticleLink(val url: String, val linkedArticleUrls: Map<String, String>) : ConversationAction()
}
