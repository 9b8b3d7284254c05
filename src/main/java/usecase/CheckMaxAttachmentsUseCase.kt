/*
 * Counts only the attachments whose author type is customer, so attachments from agents never
 * count toward the limit.
 */
package usecase

import app.chat3.ChatAttachmentUi
import com.melvinia.beacon.internal.data.remote.chat.AuthorType

/** Whether the customer may add another attachment to the chat. */
internal class CheckMaxAttachmentsUseCase {

    sealed class Result {
        object Allowed : Result()
        object MaxReached : Result()
    }

    /**
     * Two customer attachments give Allowed and three give MaxReached, however many agent
     * attachments are in the list.
     */
    fun check(attachments: List<ChatAttachmentUi>): Result =
        if (attachments.count { it.attachmentAuthor.type == AuthorType.customer } < MAX_ATTACHMENTS) Result.Allowed else Result.MaxReached

    companion object {
        const val MAX_ATTACHMENTS = 3
    }
}
