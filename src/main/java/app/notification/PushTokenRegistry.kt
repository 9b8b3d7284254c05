package app.notification

import app.mock.BeaconApiClient

/** Registers the push token it is given with the support API, and again on refresh. */
class PushTokenRegistry(private val apiClient: BeaconApiClient) : PushTokenManager {

    private var token: String? = null

    override fun isRegistered(): Boolean = token != null

    override suspend fun refreshRegistration() {
        token?.let { apiClient.registerPushToken(it) }
    }

    override suspend fun setToken(token: String) {
        if (apiClient.registerPushToken(token)) this.token = token
    }
}
