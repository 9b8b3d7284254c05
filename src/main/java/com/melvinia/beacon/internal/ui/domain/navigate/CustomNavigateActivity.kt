/*
 * Acts as a short-lived routing screen: it loads the beacon for a requested screen, then forwards
 * to the matching destination and finishes itself. start puts the signature and a serialized
 * screen selector into the launching intent. onCreate dispatches a load action to a Koin-scoped
 * ChatViewModel while a loading view is shown. The resulting state picks the message, chat or
 * previous-messages screen, and navigation events pick the article or home screen. An error state
 * shows an error view whose retry runs the same load again.
 */
package com.melvinia.beacon.internal.ui.domain.navigate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import app.article.ArticleDestination
import app.article.ArticleNavigation
import app.state.BeaconAction
import mvi.StateHolder

internal class CustomNavigateActivity : BeaconBaseActivity() {

    /**
     * Koin picks the view-model definition registered under the "custom_navigate" qualifier.
     */
    private val viewModel: ChatViewModel by viewModel(named("custom_navigate"))

    override fun getStateHolder(): StateHolder = viewModel

    /**
     * The start state opens the selected ask, chat or previous-messages screen and then closes
     * this one. An error keeps the activity open, and any other state is ignored.
     */
    override fun onStateChanged(state: ChatState) {
        when (state) {
            is ArticleDestination.StartDestination -> when (resolveScreenSelector(intent)) {
                BeaconScreenSelector.PreviousMessages -> openConversations()
                BeaconScreenSelector.Chat -> openChat()
                else -> openMessage()
            }
            is ChatState.Error -> showError(state)
            else -> Unit
        }
    }

    /** An article route opens the article; the other routes open the home (with its search). */
    override fun onEvent(event: ChatEvent) {
        when (event) {
            is ArticleNavigation.ArticleDetailRoute -> openArticle(event.articleId)
            is ArticleNavigation.ArticleSearchRoute -> openHome((resolveScreenSelector(intent) as? BeaconScreenSelector.Search)?.query)
            is ArticleNavigation -> openHome(null)
        }
    }

    companion object {
        /**
         * This is the entry point other code uses; it adds the signature next to the selector that
         * createIntent already stored.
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

    /**
     * All of this screen's visible content is the loading and error views, which are driven
     * directly by loadScreen and showError.
     */
    override fun renderContent() {
        //No-op
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_custom_navigate)
        setupToolbar()

        // savedInstanceState is null only on a first creation, so a recreated activity does not
        // dispatch the load action again.
        if (savedInstanceState == null)
            loadScreen()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun openMessage() {
        // Each destination here is started by its class name string, and this screen then closes
        // without a transition animation so it never stays in the back stack.
        startActivity(Intent().setClassName(this, "com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity"))
        finishWithoutAnimation()
    }

    private fun openHome(searchTerm: String?) {
        if (searchTerm == null) HomeActivity.launch(this)
        else HomeActivity.launchWithSearch(this, intent.getStringExtra(BeaconActivity.KEY_SIGNATURE) ?: "", searchTerm)
        finishWithoutAnimation()
    }

    private fun openConversations() {
        startActivity(Intent().setClassName(this, "com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity"))
        finishWithoutAnimation()
    }

    private fun hasScreenSelector(): Boolean =
        intent.hasExtra(BeaconActivity.KEY_SCREEN_SELECTOR)

    private fun loadScreen() {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).show()
        // The toolbar stays hidden while loading.
        toolbar?.hide()

        // The signature and selector from the launching intent are sent with the action; a missing
        // signature becomes an empty string.
        val signature = intent.getStringExtra(BeaconActivity.KEY_SIGNATURE) ?: ""
        val selector = resolveScreenSelector(intent)

        viewModel.dispatch(BeaconAction.GetBeaconWithScreen(signature, selector))
    }

    private fun showError(error: ChatState.Error) {
        findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView).hide()
        toolbar?.show()

        // The retry callback reruns loadScreen, which shows the loading view and hides the toolbar
        // again.
        findViewById<BeaconErrorView>(R.id.customNavigateErrorView).showError(error) {
            loadScreen()
        }
    }

    private fun openArticle(articleId: String) {
        startActivity(BeaconArticleActivity.newIntent(this, articleId))
        finishWithoutAnimation()
    }

    /**
     * Without the selector extra, the default selector is used, which onStateChanged then routes
     * like any selector other than PreviousMessages and Chat.
     */
    private fun resolveScreenSelector(intent: Intent): BeaconScreenSelector =
        if (hasScreenSelector()) {
            intent.getSerializableExtra(BeaconActivity.KEY_SCREEN_SELECTOR)
                as BeaconScreenSelector
        } else {
            BeaconScreenSelector.default()
        }

    private fun openChat() {
        startActivity(Intent().setClassName(this, "com.melvinia.beacon.internal.chat.domain.chat.ChatActivity"))
        finishWithoutAnimation()
    }
}
