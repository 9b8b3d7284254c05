package app.chat.usecase

import app.mock.BeaconApiClient
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore

internal class GetChatTokenUseCase(
    private val beaconApiClient: BeaconApiClient,
    private val beaconDatastore: BeaconDatastore
) {
    /**
     * A missing name becomes an empty string and still requests a customer token, not an anonymous
     * one.
     */
    suspend fun getChatToken(): String {
        return if (beaconDatastore.isCustomerIdentified()) {
            beaconApiClient.getChatToken(beaconDatastore.email())
        } else {
            beaconApiClient.getAnonymousChatToken()
        }
    }
}
