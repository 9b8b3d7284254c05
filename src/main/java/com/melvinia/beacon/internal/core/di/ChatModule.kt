/*
 * Declares the live chat's Koin definitions. Storage comes from one ChatDatabase whose DAOs are
 * each exposed as singles, next to a ChatDatastore and one shared ChatState. The API service,
 * realtime handler, PusherService, message-count checker and synchronizer are also singles, so the
 * whole app sees one copy of each. Repositories, mappers and use cases are factories rebuilt on
 * each request, and the three chat view models assemble their reducers from all of these.
 */
package com.melvinia.beacon.internal.core.di

import app.chat.ChatDatastore
import app.chat.ChatEventMapper
import app.chat.ChatEventRepository
import app.chat.ChatIdGenerator
import app.chat.ChatRepository
import app.chat.ChatState
import app.chat.HelpBot
import app.chat.UserRepository
import app.chat.realtime.AgentTypingUseCase
import app.chat.realtime.ChatEventUseCase
import app.chat.realtime.MessageAddedUseCase
import app.chat.realtime.MessageCountCheckerUseCase
import app.chat.realtime.RealtimeAuthenticator
import app.chat.usecase.ChatAgentAvailabilityUseCase
import app.chat.usecase.ChatValidateEmailUseCase
import app.chat.usecase.CreateChatUseCase
import app.chat.usecase.CustomerTypingUseCase
import app.chat.usecase.GetChatTokenUseCase
import app.chat.usecase.HelpBotTypingUseCase
import app.chat.usecase.InitChatFromCacheUseCase
import app.chat.usecase.InitChatFromRemoteUseCase
import app.chat.usecase.InitChatUseCase
import app.chat.usecase.RateChatUseCase
import app.chat.usecase.RefreshEventsUseCase
import app.chat.usecase.RemoveChatDataUseCase
import app.chat.usecase.SaveLineItemUseCase
import app.chat.usecase.SendAttachmentUseCase
import app.chat.usecase.SendChatMessageUseCase
import app.chat.usecase.SendChatToServerUseCase
import app.chat.usecase.StartChatUseCase
import app.chat.usecase.UploadEventsPostChatCreationUseCase
import app.chat.usecase.UserEndsChatUseCase
import app.coroutines.DispatcherProvider
import app.mvi.MviCoroutineConfig
import app.mvi.MviViewModel
import app.notification.PushTokenManager
import app.state.ReducerExceptionLogger
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.realtime.MessageCountChecker
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPresenceChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPrivateChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.RemoteChatApiClient
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingReducer
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import app.attachment2.DownloadAttachmentUseCase
import usecase.CheckMaxAttachmentsUseCase
import usecase.ClearChatNotificationUseCase
import customer.IdentifyCustomerUseCase
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import parsing.ResponseParser

/** The live chat: its database, API client, realtime service, session state and use cases. */
internal val chatModule = module {
    // A single, so there is one database object; the DAOs below are all fetched from this same
    // instance and share its connection and change tracking.
    single { ChatDatabase.getDatabase(androidContext()) }
    single { get<ChatDatabase>().chatEnvelopeDao() }
    single { get<ChatDatabase>().chatEventDao() }
    single { get<ChatDatabase>().attachmentDao() }
    single { get<ChatDatabase>().unfurledMediaDao() }
    single { get<ChatDatabase>().userDao() }
    single { ChatDatastore(androidContext()) }
    // One ChatState for the whole Koin application: every use case and reducer that asks for it
    // reads and writes the same session state.
    single { ChatState(get()) }
    single { ChatApiService.createService(get()) }
    // Bound only as the ChatApiClient interface, so consumers must ask for that type.
    single<ChatApiClient> { RemoteChatApiClient(get(), get(), get(), get()) }
    factory { ChatIdGenerator() }
    factory { ChatEventMapper() }
    factory { UserRepository(get()) }
    factory { ChatRepository(get(), get(), get(), get(), get()) }
    factory { ChatEventRepository(get(), get(), get(), get(), get(), get(), get()) }
    factory { HelpBot(get(), get(), get(), get()) }
    factory { ChatErrorHandler(get(), get()) }
    // RealtimeAuthenticator and ResponseParser are built inline as new instances each time, so
    // neither can be fetched from Koin on its own.
    factory { PusherAuthorizer(RealtimeAuthenticator(get(), ResponseParser())) }
    factory { RealtimeEventParser() }
    // A single, so every class that asks for the handler shares one instance; its nine constructor
    // dependencies are resolved once, when the handler is first requested.
    single { RealtimeEventHandler(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { PusherPrivateChannelEventListener(get()) }
    factory { PusherPresenceChannelEventListener(get()) }
    // One PusherService for the app, while the channel listeners above are factories, so each
    // request for a listener gets a new object.
    single { PusherService(get(), get(), get(), get(), get()) }
    factory { MessageCountCheckerUseCase(get(), get(), get()) }
    // MessageCountChecker and ChatEventSynchronizerService are singles, so each is created once on
    // first request and kept for the application's life.
    single { MessageCountChecker(get(), get()) }
    single { ChatEventSynchronizerService(get(), get()) }
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { AgentTypingUseCase(get(), get(), get()) }
    factory { MessageAddedUseCase(get(), get()) }
    factory { ChatEventUseCase(get()) }
    factory { ChatAgentAvailabilityUseCase(get(), get()) }
    factory { SendChatMessageUseCase(get(), get(), get(), get(), get()) }
    factory { ChatValidateEmailUseCase(get(), get()) }
    factory { GetChatTokenUseCase(get(), get()) }
    factory { SendChatToServerUseCase(get(), get(), get(), get()) }
    factory { UploadEventsPostChatCreationUseCase(get(), get(), get()) }
    factory { CreateChatUseCase(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { CustomerTypingUseCase(get(), get()) }
    factory { HelpBotTypingUseCase(get()) }
    factory { SaveLineItemUseCase(get(), get()) }
    factory { StartChatUseCase(get(), get(), get(), get()) }
    factory { InitChatFromCacheUseCase(get(), get(), get(), get(), get()) }
    factory { InitChatFromRemoteUseCase(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { InitChatUseCase(get(), get()) }
    factory { RateChatUseCase(get()) }
    factory { RefreshEventsUseCase(get(), get(), get()) }
    factory { RemoveChatDataUseCase(get(), get(), get()) }
    factory { SendAttachmentUseCase(get(), get(), get(), get()) }
    factory { UserEndsChatUseCase(get(), get()) }
    // A single, so all resolves share one dispatcher provider and one reducer exception logger.
    single { MviCoroutineConfig(DispatcherProvider(), ReducerExceptionLogger()) }
    factory { DownloadAttachmentUseCase(get(), get(), get(), get()) }
    factory { CheckMaxAttachmentsUseCase() }
    // Written fully qualified because the class is not imported in this file.
    factory { app.attachment.AttachmentDownloader(androidContext()) }
    factory { ClearChatNotificationUseCase(androidContext(), get()) }
    // The chat screen's reducer takes 23 dependencies, all resolved by parameter type. A
    // definition missing from the loaded modules fails only when this view model is first created,
    // not when Koin starts.
    viewModel(named("CHAT_SCREEN")) {
        MviViewModel(ChatReducer(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()))
    }
    // The rating and header views each get their own named view model, wrapping a reducer with two
    // dependencies and one dependency respectively.
    viewModel(named("CV_CHAT_RATING")) { MviViewModel(ChatRatingReducer(get(), get())) }
    viewModel(named("CV_CHAT_HEADER")) { MviViewModel(ChatHeaderReducer(get())) }
}
