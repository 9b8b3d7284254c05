package app.chat

import app.attachment.LocalizedStrings
import app.chat.usecase.HelpBotTypingUseCase
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import org.threeten.bp.Instant

/**
 * The chat's own voice: greeting, email prompt, confirmations and notices, written into the chat
 * as local messages from the system author. Each one is shown after a short typing indicator, and
 * stands right after the chat's newest event when it was asked for (the email it answers, say),
 * whatever arrives while it types.
 */
internal class HelpBot(
    private val chatEventRepository: ChatEventRepository,
    private val helpBotTypingUseCase: HelpBotTypingUseCase,
    private val chatIdGenerator: ChatIdGenerator,
    private val strings: LocalizedStrings,
    private val typingDelayMillis: Long = 1000
) {
    suspend fun showGreeting() = say(strings.chatBotGreeting)

    suspend fun askForEmail() = say(strings.chatBotEmailPrompt)

    suspend fun showInvalidEmailMessage() = say(strings.emailValidationText)

    suspend fun showChatCreatedMessage() = say(strings.chatBotConfirmationMessage)

    suspend fun onCustomerInactive() = say(strings.chatBotInactivityPrompt)

    suspend fun onAgentLeft(name: String) = say(strings.getChatBotAgentDisconnectedMessage(name))

    suspend fun handleGeneralError() = say(strings.chatBotGenericErrorMessage)

    private suspend fun say(text: String) {
        val at = chatEventRepository.lastEventTime()?.plus(1) ?: System.currentTimeMillis()
        helpBotTypingUseCase.updateTypingState(true)
        kotlinx.coroutines.delay(typingDelayMillis)
        helpBotTypingUseCase.updateTypingState(false)
        val event = ChatEventApi(
            id = chatIdGenerator.generate(),
            type = ChatEventType.message,
            body = text,
            author = DefaultUsers.SYSTEM_AUTHOR_API,
            createdAt = Instant.ofEpochMilli(at).toString()
        )
        chatEventRepository.saveEvent(event, ChatEventStatus.LOCAL_ONLY)
    }
}
