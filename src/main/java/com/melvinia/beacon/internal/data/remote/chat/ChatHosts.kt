package com.melvinia.beacon.internal.data.remote.chat

/**
 * Where the live chat connects: the chat API's base URL and the realtime (Pusher protocol)
 * socket. The defaults are the SDK's own; a run or a test may point them elsewhere before the
 * chat starts.
 */
object ChatHosts {
    @JvmField
    var chatApiBaseUrl: String = "https://chatapi.example/"

    /** Null keeps the Pusher client's own host, reached over TLS. */
    @JvmField
    var pusherHost: String? = null

    @JvmField
    var pusherPort: Int = 443

    @JvmField
    var pusherKey: String = ""
}
