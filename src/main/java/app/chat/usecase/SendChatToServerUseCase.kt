/*
 * Starts a chat on the server through chatApiClient.startChat and returns the resulting envelope.
 * The first message is the body of the repository's subject event, or an empty string when there
 * is none. Session attributes come from the Beacon datastore metadata, and a new id is generated
 * on every call.
 */
package app.chat.usecase

import app.chat.ChatEventRepository
import app.chat.ChatIdGenerator
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore

internal class SendChatToServerUseCase(
    private val chatApiClient: ChatApiClient,
    private val chatIdGenerator: ChatIdGenerator,
    private val eventRepository: ChatEventRepository,
    private val beaconDatastore: BeaconDatastore
) {

    suspend operator fun invoke(events: List<TimelineEvent>, chatId: String): ChatEnvelopeApi =
        chatApiClient.startChat(
            firstMessage = eventRepository.getSubjectEvent()?.body ?: "",
            chatId = chatIdGenerator.generate(),
            events = events,
            deviceId = chatId,
            sessionAttributes = beaconDatastore.getMetadata()
        )
}
