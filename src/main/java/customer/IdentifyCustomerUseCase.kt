package customer

import app.mock.BeaconApiClient
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.model.BeaconUser

/** Tells the support API who the customer is, once their email is known. */
class IdentifyCustomerUseCase(private val apiClient: BeaconApiClient, private val datastore: BeaconDatastore) {

    suspend fun identify(): IdentifyCustomerResult {
        if (!datastore.hasEmail()) return IdentifyCustomerResult.NotIdentified
        apiClient.identifyCustomer(BeaconUser(datastore.email(), datastore.getName()))
        return IdentifyCustomerResult.Identified
    }

    enum class IdentifyCustomerResult { Identified, NotIdentified }
}
