package app.notification

import app.mock.BeaconApiClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The SDK's push registration: the device token the app hands over is registered with the support API. */
class BeaconPushTokenManager(private val apiClient: BeaconApiClient) : PushTokenManager {
    @Volatile
    private var token: String? = null

    override fun isRegistered(): Boolean = token != null

    override fun refreshRegistration(continuation: Continuation<in Unit>): Any? =
        register(token, continuation)

    override fun setToken(token: String, continuation: Continuation<in Unit>): Any? {
        this.token = token
        return register(token, continuation)
    }

    private fun register(token: String?, continuation: Continuation<in Unit>): Any? {
        val block: suspend () -> Unit = { if (token != null) apiClient.registerPushToken(token) }
        return block.startCoroutineUninterceptedOrReturn(continuation)
    }
}
