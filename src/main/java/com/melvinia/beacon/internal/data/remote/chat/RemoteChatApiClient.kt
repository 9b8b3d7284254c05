/*
 * Implements ChatApiClient by turning each call into a ChatApiService request and unwrapping the
 * response with getOrThrow. Most requests carry a bearer header built from the chat datastore's
 * token. Some calls take the chat id as an argument (startChat, addAttachment, addMessage,
 * getChat); others read it from ChatDatastore at call time. Event history is fetched page by page
 * into one shared list. pusherAuth is the only blocking call.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import app.attachment.AttachmentHelper
import app.chat.ChatDatastore
import okhttp3.MultipartBody
import java.io.FileNotFoundException
import java.io.IOException
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore

internal class RemoteChatApiClient(
  private val datastore: BeaconDatastore,
  private val chatApiService: ChatApiService,
  private val chatDatastore: ChatDatastore,
  private val attachmentHelper: AttachmentHelper
) : ChatApiClient {

  @Throws(ChatApiThrowable::class)
  override suspend fun startChat(
    chatId: String,
    firstMessage: String,
    events: List<TimelineEvent>,
    deviceId: String,
    sessionAttributes: Map<String, String>
  ): ChatEnvelopeApi {
    // Timeline events are converted to their API form and sent as the visited list; pending
    // attachments are always sent empty from here.
    val timelineEventsApi = TimelineEvent.convertTimelineEventListForApi(events)
    val chatRequestBody = StartChatRequestBodyApi(
      message = firstMessage,
      visited = timelineEventsApi,
      pendingAttachments = emptyList(),
      deviceId = deviceId,
      sessionAttributes = sessionAttributes
    )

    return chatApiService.startChat(
      contentDomain = createChatAuthHeader(),
      beaconId = chatId,
      startChatBody = chatRequestBody
    ).getOrThrow()
  }

  @Throws(FileNotFoundException::class)
  override suspend fun addAttachment(
    chatId: String,
    attachmentApi: ChatAttachmentApi
  ): ChatEventApi {
    // A null local uri fails before any network call, because the multipart part is built from
    // that uri.
    if (attachmentApi.localUri == null) throw FileNotFoundException()
    return chatApiService.addAttachments(
      contentDomain = createChatAuthHeader(),
      chatId = chatId,
      newAttachment = attachmentHelper.createMultipartPart(
        fileUri = attachmentApi.localUri,
        name = attachmentApi.name
      )
    ).getOrThrow()
  }

  override suspend fun addMessage(
    chatId: String,
    messageId: String,
    message: String,
    attachments: List<ChatAttachmentApi>
  ): ChatEnvelopeApi {
    // The same messageId is passed both as the event id and inside the request body.
    return chatApiService.addMessage(
      contentDomain = createChatAuthHeader(),
      chatId = chatId,
      eventId = messageId,
      addMessageBody = AddMessageRequestBodyApi(messageId, message, attachments)
    ).getOrThrow()
  }

  override suspend fun endChat(): ChatEnvelopeApi {
    return chatApiService.endChat(
      contentDomain = createChatAuthHeader(),
      chatId = chatDatastore.chatId()
    ).getOrThrow()
  }

  /**
   * Starts at page 1 with a new list that every recursive call appends to and finally returns.
   */
  override suspend fun getAllChatEvents(): List<ChatEventApi> =
    getChatEventsWithPagination(FIRST_PAGE, ArrayList())

  // Collects the events of this page and recurses into the next one while the server reports more.
  suspend fun getChatEventsWithPagination(
    page: Int,
    totalResults: MutableList<ChatEventApi>
  ): List<ChatEventApi> {
    val paginatedChatEvents = chatApiService.getChatEvents(
      contentDomain = createChatAuthHeader(),
      chatId = chatDatastore.chatId(),
      page = page
    ).getOrThrow()

    totalResults.addAll(paginatedChatEvents.results)

    if (!paginatedChatEvents.pagination.hasMore) return totalResults

    // The next page number is taken from the page the server reports, not from the argument. For
    // example, a response reporting page 2 with hasMore set leads to a request for page 3. Each
    // further page adds one recursion level.
    return getChatEventsWithPagination(paginatedChatEvents.pagination.page + 1, totalResults)
  }

  override suspend fun getChat(chatId: String): ChatEnvelopeApi {
    return chatApiService.getChat(
      contentDomain = createChatAuthHeader(),
      chatId = chatId
    ).getOrThrow()
  }

  override suspend fun rateChat(rating: Int, comments: String?) {
    // Null comments are sent as an empty string alongside the numeric rating code.
    chatApiService.rateChat(
      contentDomain = createChatAuthHeader(),
      chatId = chatDatastore.chatId(),
      rating = ChatRatingRequestBodyApi(
        comments = comments ?: "",
        code = rating
      )
    ).getOrThrow()
  }

  override suspend fun sendBeaconClosedEvent(): UserApi {
    return chatApiService.sendBeaconClosedEvent(
      contentDomain = createChatAuthHeader(),
      chatId = chatDatastore.chatId()
    ).getOrThrow()
  }

  /**
   * The count response maps chat ids to counts; the entry for the current chat id is returned, or
   * 0 when the map has no entry for it.
   */
  override suspend fun getMessageEventCount(): Long =
    chatApiService.getCount(
      contentDomain = createChatAuthHeader(),
      chatId = chatDatastore.chatId()
    ).getOrThrow()
      .results[chatDatastore.chatId()]
      ?: 0L

  /**
   * Unlike the other calls, this sends the beacon id in the contentDomain slot and the device id
   * as visitor id, with no bearer token.
   */
  override suspend fun getAvailableAgents(): List<BeaconAgent> =
    chatApiService.availableAgents(
      contentDomain = datastore.beaconId(),
      visitorId = datastore.deviceId()
    ).getOrThrow().agents

  /**
   * Not suspending: execute runs the request on the calling thread, and the declared throws
   * include IOException.
   */
  @Throws(ChatApiThrowable::class, IOException::class)
  override fun pusherAuth(
    socketId: String,
    channelName: String
  ): Map<String, RealtimeChannelApi> =
    chatApiService.pusherAuth(
      authToken = createChatAuthHeader(),
      body = createRealtimeAuthRequestBody(
        socketId = socketId,
        channelName = channelName
      )
    ).execute().getOrThrow()

  override suspend fun getChatEvent(eventId: String): ChatEventApi {
    return chatApiService.getChatEvent(
      contentDomain = createChatAuthHeader(),
      eventId = eventId,
      chatId = chatDatastore.chatId()
    ).getOrThrow()
  }

  /**
   * The token is read on every call, so a token stored later applies to the next request.
   */
  private fun createChatAuthHeader() = "Bearer ${chatDatastore.authToken()}"

  /**
   * Builds a form body with the socket id and a single indexed channel_name[0] entry.
   */
  private fun createRealtimeAuthRequestBody(socketId: String, channelName: String): MultipartBody {
    return MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("socket_id", socketId)
      .addFormDataPart("channel_name[0]", channelName)
      .build()
  }

  companion object {
    private const val FIRST_PAGE = 1
  }
}
