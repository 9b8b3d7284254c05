/*
 * Declares the Koin definitions the SDK's screens draw on, in three modules that beaconModules
 * gathers together with chatModule. coreModule holds shared infrastructure: one Moshi instance
 * feeds both the datastore and the Retrofit converter, one OkHttp client with a cookie jar backs
 * the API service, and the notification parts are built around the system NotificationManager.
 * useCaseModule makes a fresh use case on every request. screenModule builds each screen's
 * ChatViewModel around a reducer, and Koin resolves that reducer's dependencies from all loaded
 * modules by the constructor's parameter types.
 */
package com.melvinia.beacon.internal.core.di

import app.attachment.AttachmentFileSystem
import app.attachment.AttachmentHelper
import app.attachment.LocalizedStrings
import app.attachment.Theme
import app.attachment.ThemeColors
import app.chat.ChatTracker
import app.mock.BeaconApiClient
import app.mock.BeaconApiSettings
import app.mock.RemoteApiClient
import app.attachment2.AttachmentLoader
import app.beacon.messages.LoadMessageFormUseCase
import app.beacon.messages.PreFilledFormSaver
import app.beacon.messages.SendMessageUseCase
import app.beacon.messages.ShowPreviousMessagesUseCase
import app.conversation.usecase.AttachmentUploader
import app.conversation.usecase.ConversationNotifier
import app.conversation.usecase.CreateConversation
import app.conversation.usecase.MarkConversationThreadAsReadUseCase
import app.attachment.ExternalLinkHandler
import app.attachment2.DownloadThreadAttachmentUseCase
import android.app.NotificationManager
import android.os.Build
import app.notification.BeaconPushNotifications
import app.notification.ConversationNotificationDisplayer
import app.notification.NoOpChannelsCreator
import app.notification.NotificationChannelsCreator
import app.notification.NotificationPoster
import usecase.GetConversationThreadsUseCase
import usecase.GetConversationUseCase
import app.conversation.usecase.SendReplyUseCase
import app.notification.PushTokenManager
import app.notification.PushTokenRegistry
import customer.IdentifyCustomerUseCase
import drafts.DraftsProvider
import app.conversation.usecase.GetConversationsUseCase
import app.conversation.usecase.SetEmailForConversationsUseCase
import app.search.SearchArticlesUseCase
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import app.search.GetArticleDetailsUseCase
import app.search.RateArticleUseCase
import config.GetConfigUseCase
import config.HomeInitUseCase
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import beacon.data.BeaconApi
import beacon.data.RemoteBeaconApi
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.data.remote.BeaconUiApiService
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cookies.CookiePersister
import navigation.CloseHandler
import navigation.CustomNavigateUseCase
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** Storage, the support API and its client, strings and colours. */
internal val coreModule = module {
    // KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection, so
    // constructor defaults fill any field missing from the JSON, such as BeaconConfigApi's values
    // when the server leaves them out.
    single { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }
    single { BeaconDatastore(androidContext(), get()) }
    single { CookiePersister() }
    // A single, so every request shares one cookie jar and the cookies it holds.
    single { OkHttpClient.Builder().cookieJar(get<CookiePersister>()).build() }
    // Registered under the interface only. Retrofit requires BeaconApiSettings.baseUrl to end in a
    // slash and throws at build time otherwise, which would show up when this single is first
    // resolved.
    single<BeaconUiApiService> {
        Retrofit.Builder()
            .baseUrl(BeaconApiSettings.baseUrl)
            .client(get())
            .addConverterFactory(MoshiConverterFactory.create(get()))
            .build()
            .create(BeaconUiApiService::class.java)
    }
    single { AttachmentFileSystem(androidContext()) }
    single { AttachmentHelper(get(), get()) }
    single { BeaconArticlesSuggestionConverter() }
    // Each get() is resolved by the type of the matching constructor parameter. A definition typed
    // as BeaconApiClient can be fetched only by that type, not as RemoteApiClient.
    single<BeaconApiClient> { RemoteApiClient(get(), get(), get(), get(), get()) }
    single<BeaconApi> { RemoteBeaconApi(get(), get()) }
    // Both read the stored config when made, so each screen gets the texts and colours last served.
    factory { LocalizedStrings(androidContext().resources, get()) }
    factory<Theme> { ThemeColors(androidContext(), get()) }
    // ChatTracker and CloseHandler are singles, so every screen that resolves them shares one
    // instance and whatever it records.
    single { ChatTracker() }
    single { CloseHandler() }
    single { DraftsProvider(androidContext()) }
    single<PushTokenManager> { PushTokenRegistry(get()) }
    factory { ExternalLinkHandler(androidContext(), get()) }
    // Notification channels exist only from API 26, so older systems get a creator that does
    // nothing, while the poster stays the same.
    single {
        val manager = androidContext().getSystemService(NotificationManager::class.java)
        NotificationPoster(manager, if (Build.VERSION.SDK_INT >= 26) NotificationChannelsCreator(manager, get()) else NoOpChannelsCreator())
    }
    factory { BeaconPushNotifications(androidContext(), get(), get()) }
    single { ConversationNotifier(ConversationNotificationDisplayer(get())) }
}

/** The use cases the screens' reducers take. */
internal val useCaseModule = module {
    // Factory definitions: every get() builds a new use case, so no use-case state is shared
    // between screens, while their dependencies from coreModule remain the single shared
    // instances.
    factory { SearchArticlesUseCase(get(), get()) }
    factory { GetConversationsUseCase(get()) }
    factory { ShowPreviousMessagesUseCase(get(), get()) }
    factory { SetEmailForConversationsUseCase(get(), get()) }
    factory { AttachmentLoader(androidContext()) }
    factory { AttachmentUploader(get()) }
    factory { CreateConversation(get(), get()) }
    factory { LoadMessageFormUseCase(get(), get(), get()) }
    factory { SendMessageUseCase(get(), get(), get(), get()) }
    factory { PreFilledFormSaver(get()) }
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { CustomNavigateUseCase(get(), get()) }
    factory { GetConversationUseCase(get(), get()) }
    factory { GetConversationThreadsUseCase(get()) }
    factory { MarkConversationThreadAsReadUseCase(get()) }
    factory { DownloadThreadAttachmentUseCase(get(), get()) }
    factory { SendReplyUseCase(get(), get(), get(), get(), get(), get()) }
    factory { GetConfigUseCase(get()) }
    factory { HomeInitUseCase(get(), get()) }
    factory { GetArticleDetailsUseCase(get()) }
    factory { RateArticleUseCase(get()) }
}

/** Each screen's view model under the name the screen asks for, running the screen's reducer. */
internal val screenModule = module {
    // Each qualifier must match the name the screen asks for; an unqualified or misspelled request
    // finds no definition. A view model lives as long as its owner's ViewModelStore, so the
    // reducer built here survives configuration changes.
    viewModel(named("previous_conversations")) { ChatViewModel(ConversationsReducer(get(), get())) }
    viewModel(named("message")) { ChatViewModel(SendMessageReducer(get(), get(), get(), get(), get())) }
    viewModel(named("compose_reply")) { ChatViewModel(ComposeReplyReducer(get(), get(), get(), get())) }
    // The conversation reducer takes six dependencies. Adding a constructor parameter needs one
    // more get() here and a definition for its type in a loaded module, or creation fails when the
    // screen opens.
    viewModel(named("conversation")) {
        ChatViewModel(ConversationReducer(get(), get(), get(), get(), get(), get()))
    }
    viewModel(named("custom_navigate")) { ChatViewModel(CustomNavigateReducer(get())) }
    viewModel(named("home")) { ChatViewModel(HomeReducer(get(), get(), get(), get(), get())) }
    viewModel(named("article")) { ChatViewModel(ArticleReducer(get(), get(), get(), get())) }
}

/**
 * Every module the SDK's Koin application loads. A screen adds its view model to screenModule
 * and its use cases to useCaseModule (or adds a module of its own to this list).
 */
internal val beaconModules: List<Module> = listOf(coreModule, useCaseModule, screenModule, chatModule)
