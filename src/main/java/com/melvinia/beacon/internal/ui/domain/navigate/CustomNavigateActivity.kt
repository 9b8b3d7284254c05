package com.melvinia.beacon.internal.ui.domain.navigate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.getStringExtraOrEmpty
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import sdk.core.internal.ui.common.mvi.ChatEvent
import sdk.core.internal.ui.common.mvi.ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import sdk.core.internal.ui.screens.navigate.NavigateEvent
import sdk.core.internal.ui.screens.navigate.NavigateState

/**
 * Routing screen. It asks the view model which screen to open, starts that screen and closes
 * itself. A loading view shows until a state arrives, and an error view stays open on failure.
 */
internal class CustomNavigateActivity : BeaconBaseActivity() {

    override val viewModel: ChatViewModel by viewModel(named("custom_navigate"))

    /**
     * Every navigate state except Misconfigured starts another screen and then closes this one.
     * Misconfigured and BeaconError keep the activity open, and any other state is ignored.
     */
    override fun renderer(state: ChatState) {
        when (state) {
            is NavigateState.Article -> openArticle(state.articleId)
            is NavigateState.Conversations -> openConversations()
            is NavigateState.Misconfigured -> showMisconfiguredError()
            is NavigateState.Chat -> openChat()
            is NavigateState.Message -> openMessage()
            is NavigateState.Home -> openHome()
            is ChatState.BeaconError -> showError(state)
            else -> Unit
        }
    }

    override fun eventEmitter(event: ChatEvent) {}

    companion object {
        /**
         * The signature and selector travel as intent extras. The selector is read back with
         * getSerializableExtra and a cast, so it has to survive serialization.
         */
        fun start(context: Context,
                  signature: String,
                  screen: BeaconScreenSelector) {

            val intent = createIntent(context, screen)
            intent.putExtra(BeaconActivity.KEY_SIGNATURE, signature)

            context.startActivity(intent)
        }

        private fun createIntent(context: Context, selector: BeaconScreenSelector): Intent {
            return Intent(context, CustomNavigateActivity::class.java).apply {
                putExtra(BeaconActivity.KEY_SCREEN_SELECTOR, selector)
            }
        }
    }

    override fun updateTabTitles() {
        //No-op
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_custom_navigate)
        setupBeacon()

        // A recreated activity skips loading, so the load event is not dispatched a second time.
        if (savedInstanceState == null)
            loadScreen()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun openMessage() {
        BeaconSendMessageActivity.start(this)
        closeScreen()
    }

    private fun openHome() {
        HomeActivity.start(this)
        closeScreen()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        closeScreen()
    }

    private fun hasScreenSelector(): Boolean =
        intent.hasExtra(BeaconActivity.KEY_SCREEN_SELECTOR)

    private fun loadScreen() {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).show()
        // The toolbar stays hidden while loading and is shown again only for the misconfigured
        // error.
        toolbar?.hide()

        val signature = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
        val selector = resolveScreenSelector(intent)

        viewModel.dispatch(NavigateEvent.Load(signature, selector))
    }

    private fun showMisconfiguredError() {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).hide()
        findViewById<BeaconErrorView>(R.id.customNavigateErrorView).showMisconfiguredError()
        title = stringResolver.misconfiguredTitle()

        toolbar?.show()
    }

    private fun showError(error: ChatState.BeaconError) {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).hide()

        // Retry runs the whole load again, which shows the loading view and dispatches a new Load
        // event.
        findViewById<BeaconErrorView>(R.id.customNavigateErrorView).showError(error) {
            loadScreen()
        }
    }

    private fun openArticle(articleId: String) {
        startActivity(BeaconArticleActivity.start(this, articleId))
        closeScreen()
    }

    /**
     * Without the extra, the default screen is used. An extra of another type would fail the cast
     * with ClassCastException.
     */
    private fun resolveScreenSelector(intent: Intent): BeaconScreenSelector =
        if (hasScreenSelector()) {
            intent.getSerializableExtra(BeaconActivity.KEY_SCREEN_SELECTOR)
                as BeaconScreenSelector
        } else {
            BeaconScreenSelector.default()
        }

    private fun openChat() {
        ChatActivity.start(this)
        closeScreen()
    }
}
