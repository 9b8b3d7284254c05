/*
 * One-off signals to the conversation screen: paging switched on or off, a download started,
 * completed or failed, and an article to open by id. A completed download's file may be null.
 */
package threads

import java.io.File
import mvi.ViewEvent

/** One-off signals from the conversation reducer to its screen. */
sealed class ConversationEvent : ViewEvent {
    object EnablePaging : ConversationEvent()
    object DisablePaging : ConversationEvent()
    data class DownloadStarted(val filename: String) : ConversationEvent()
    data class DownloadCompleted(val file: File?) : ConversationEvent()
    data class DownloadFailed(val filename: String) : ConversationEvent()
    data class OpenArticle(val articleId: String) : ConversationEvent()
}
