package app.notification

import app.mock.BeaconApiClient

/**
 * Subscribes this device to the pushes of the conversation it is handed (SendReplyUseCase: the one a
 * reply went to), and again on refresh; the device's own push token is the push service's to register.
 */
class PushTokenRegistry(private val apiClient: BeaconApiClient) : PushTokenManager {

    private var conversationId: String? = null

    override fun isRegistered(): Boolean = conversationId != null

    override suspend fun refreshRegistration() {
        conversationId?.let { apiClient.subscribeToConversation(it) }
    }

    override suspend fun setToken(token: String) {
        if (apiClient.subscribeToConversation(token)) conversationId = token
    }
}
