/*
 * Registers the chat data layer with Koin: session and file stores, the chat database and its
 * DAOs, an image downloader, and three repositories. Each binding is a single, so Koin builds it
 * once on first request and then reuses it. Koin resolves each get() by the parameter's type when
 * the object is first built, so the order of declarations here does not matter.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import app.beacon.chat.data.repository.store.ChatConversationRepository
import app.beacon.chat.data.repository.store.ChatFileStore
import app.beacon.chat.data.repository.store.ChatFileStoreImpl
import app.beacon.chat.data.repository.store.ChatRepository
import app.beacon.chat.data.repository.store.ChatSessionStore
import app.beacon.chat.data.repository.store.ChatSessionStoreImpl
import app.beacon.chat.data.repository.store.ChatUserRepository
import com.melvinia.beacon.internal.chat.common.images.ImageDownloader
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val chatData = module {
    // Storage
    single<ChatSessionStore> { ChatSessionStoreImpl() }
    // androidContext() needs the Android context given to Koin at startup; without it, resolving
    // this store fails.
    single<ChatFileStore> { ChatFileStoreImpl(androidContext()) }

    // Database - DAOs, each read from the database instance for the Android context
    single { ChatDatabase.getInstance(androidContext()) }
    // These call getInstance directly instead of resolving the database single above.
    single { ChatDatabase.getInstance(androidContext()).userDao() }
    single { ChatDatabase.getInstance(androidContext()).participantDao() }
    single { ChatDatabase.getInstance(androidContext()).messageDao() }
    single { ChatDatabase.getInstance(androidContext()).conversationDao() }
    single { ChatDatabase.getInstance(androidContext()).attachmentDao() }

    // Image loading and repositories
    single { ImageDownloader(androidContext()) }
    single {
        ChatUserRepository(
            userDao = get(),
            mapper = get()
        )
    }

    single {
        ChatConversationRepository(
            store = get(),
            chatUiApi = get(),
            chatApi = get(),
            chatFileStore = get(),
            messageDao = get(),
            userRepository = get(),
            mapper = get()
        )
    }

    // This uses the same ChatUserRepository instance as the conversation repository, because both
    // get it from the single above.
    single {
        ChatRepository(
            api = get(),
            fileStore = get(),
            participantDao = get(),
            conversationDao = get(),
            attachmentDao = get(),
            userRepository = get(),
            mapper = get()
        )
    }
}
