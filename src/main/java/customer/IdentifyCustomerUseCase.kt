package customer

import app.mock.BeaconApiClient
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.model.BeaconUser

/** Makes the customer known to the support API by the stored email, once, before a chat or a reply. */
class IdentifyCustomerUseCase(
    private val beaconApiClient: BeaconApiClient,
    private val datastore: BeaconDatastore,
) {
    enum class IdentifyCustomerResult { Identified, Anonymous }

    suspend fun identify(): IdentifyCustomerResult {
        val email = datastore.email()
        if (email.isEmpty()) return IdentifyCustomerResult.Anonymous
        if (!datastore.isCustomerIdentified()) {
            beaconApiClient.identifyCustomer(BeaconUser(email, datastore.getName()))
            datastore.setCustomerIdentified(true)
        }
        return IdentifyCustomerResult.Identified
    }
}
