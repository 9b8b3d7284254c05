package chat

import com.melvinia.beacon.internal.core.datastore.BeaconDatastore

/** The live-chat session as the home sees it: whether the beacon's config turns chat on. */
class ChatState(private val datastore: BeaconDatastore) {
    fun isChatEnabled(): Boolean = datastore.getConfig().chatEnabled
}
