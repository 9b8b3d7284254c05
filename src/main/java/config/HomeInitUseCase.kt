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
        return when {
            config.docsEnabled && !config.messagingEnabled ->
                HomeConfig.AnswersOnly(api.getArticles().map { ArticleUI.fromApi(it) })
            !config.docsEnabled -> HomeConfig.AskOnly(showPrevious, agents.isNotEmpty(), config.messaging.chatEnabled, agents)
            else -> HomeConfig.AskAnswers(
                api.getArticles().map { ArticleUI.fromApi(it) }, agents, showPrevious, agents.isNotEmpty(),
                if (askTabSelectedOverride) FocusMode.ASK_FIRST else FocusMode.NEUTRAL
            )
        }
    }
}
