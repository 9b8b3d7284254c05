package config

import beacon.data.BeaconApi
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.model.FocusMode
import ui.AskState as HomeConfig

/** Builds the home's tabs from the stored config: Answers with its suggestions, Ask with its agents, or both. */
class HomeInitUseCase(private val api: BeaconApi, private val datastore: BeaconDatastore) {

    suspend fun load(signature: String?, askTabSelectedOverride: Boolean): HomeConfig {
        if (!signature.isNullOrEmpty()) datastore.setSignature(signature)
        val config = datastore.getConfig()
        val showPrevious = datastore.hasConversation()
        val agents = if (config.messagingEnabled) api.getBeaconAgents() else emptyList()
        // Chat is offered only when the beacon has it on and agents are there to answer.
        val chatAvailable = config.messaging.chatEnabled && agents.isNotEmpty()
        return when {
            config.docsEnabled && !config.messagingEnabled ->
                HomeConfig.AnswersOnly(api.getArticles().map { ArticleUI.fromApi(it) })
            !config.docsEnabled -> HomeConfig.AskOnly(showPrevious, chatAvailable, config.messaging.chatEnabled, agents)
            else -> HomeConfig.AskAnswers(
                api.getArticles().map { ArticleUI.fromApi(it) }, agents, showPrevious, chatAvailable,
                if (askTabSelectedOverride) FocusMode.ASK_FIRST else FocusMode.NEUTRAL
            )
        }
    }
}
