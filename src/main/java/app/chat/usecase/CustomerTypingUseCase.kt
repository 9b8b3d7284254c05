/*
 * Sends the customer's typing status over presence channels, doing nothing, not even the
 * repository lookup, when those channels are not ready.
 */
package app.chat.usecase

import app.chat.ChatRepository
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

internal class CustomerTypingUseCase(
    private val chatRepository: ChatRepository,
    private val pusherService: PusherService
) {

    suspend fun sendTypingStatus(isTyping: Boolean) {
        if (!pusherService.isPresenceChannelsReady()) return

        val userApi = chatRepository.getCustomerAsUserApi()
        pusherService.sendUserTyping(userApi, isTyping)
    }
}
