/*
 * Sends a chat rating with an optional comment through the API client and returns the outcome as a
 * result instead of throwing.
 */
package app.chat.usecase

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient

internal class RateChatUseCase(
    private val chatApiClient: ChatApiClient,
) {

    suspend fun execute(rating: ChatRating, comment: String?): RateChatResult {
        return try {
            chatApiClient.rateChat(rating.value, comment)
            RateChatResult.Success
        } catch (error: Throwable) {
            RateChatResult.Error(error)
        }
    }

    /**
     * The API receives this number rather than the enum name, so NEGATIVE is sent as 3.
     */
    enum class ChatRating(val value: Int) {
        POSITIVE(1), NEUTRAL(2), NEGATIVE(3)
    }

    sealed class RateChatResult {
        object Success : RateChatResult()
        data class Error(val error: Throwable) : RateChatResult()
    }
}
