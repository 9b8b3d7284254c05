/*
 * Declares Koin modules that bind ChatApi as a singleton. The real module builds ChatApiService
 * from the d0 instance in the graph, then passes it with the datastore, analytics and timer
 * creator into ChatRepository; the mock module binds MockChatApi over the app's assets.
 * provideChatApiModule picks which module to hand to Koin.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import beacon.analytics.chat.events.tracking.core.ChatAnalytics
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.api.ChatApi
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatRepository
import com.melvinia.beacon.internal.chat.api.MockChatApi
import com.melvinia.beacon.internal.ui.common.UiTimerCreator

import j.d0

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

private val chatApi = module {
    single {
        // d0 must be declared in the Koin graph, or resolution fails when this single is first
        // requested.
        val retrofit = get<d0>()
        ChatApiService.factory.create(retrofit)
    }

    // Bound as the ChatApi interface, so consumers never see ChatRepository; its four dependencies
    // are resolved lazily on first request.
    single<ChatApi> {
        val beaconRepository: BeaconDatastore = get()
        val chatApiService: ChatApiService = get()
        val chatAnalytics: ChatAnalytics = get()
        val uiTimerCreator: UiTimerCreator = get()
        ChatRepository(
            beaconRepository,
            chatApiService,
            chatAnalytics,
            uiTimerCreator
        )
    }
}

private val mockChatApi = module {
    single<ChatApi> { MockChatApi(androidContext().assets) }
}

fun provideChatApiModule(): Module {
    return if ("release" == "mock") {
        mockChatApi
    } else {
        chatApi
    }
}
