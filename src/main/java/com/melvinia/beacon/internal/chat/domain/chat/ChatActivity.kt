package com.melvinia.beacon.internal.chat.domain.chat

import beacon.internal.ui.mvi.attachment.model.AttachmentErrorEvent
import beacon.internal.ui.mvi.attachment.model.OpenFileSelectorEvent
import beacon.internal.ui.mvi.chat.model.ChatAction
import beacon.internal.ui.mvi.chat.model.ChatEvent
import beacon.internal.ui.mvi.chat.model.ChatState
import beacon.internal.ui.mvi.common.model.ChatViewModel
import beacon.internal.ui.mvi.common.model.UiEvent
import beacon.internal.ui.mvi.common.model.UiState
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.chat.common.ChatEnd.ChatStatus
import com.melvinia.beacon.internal.chat.common.FullScreenImageActivity
import com.melvinia.beacon.internal.chat.domain.chat.adapter.ChatAdapter
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.dataUri
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.IOError
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_chat.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class ChatActivity : BeaconBaseActivity(),
    ChatContract.View {

    private lateinit var chatAdapter: ChatAdapter
    private lateinit var chatHeaderHelper: ChatHeaderHelper

    private lateinit var endChatBottomDialogFragment: ChatContract

    private var chatActive = false
    private var hasError = false

    /**
     * The view model is resolved from the Koin definition registered under the CHAT_SCREEN
     * qualifier.
     */
    private val viewModel: ChatViewModel by viewModel(named("CHAT_SCREEN"))

    companion object Starter {
        fun createIntent(context: Context): Intent {
            return Intent(context, ChatActivity::class.java).apply {
                // CLEAR_TOP reuses a chat instance already in the task and clears the activities
                // above it, instead of stacking a second chat screen.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        fun start(context: Context) {
            val intent = createIntent(context)
            context.startActivity(intent)
        }

        fun startForResult(activity: Activity) {
            val intent = createIntent(activity)
            // Callers that start this screen for a result see request code 1011 in their own
            // onActivityResult.
            activity.startActivityForResult(intent, 1011)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        setupToolbar()
        setupChat()

        // Init runs only on a fresh launch. After recreation the Koin view model is retained with
        // its state, so sending Init again would restart the chat flow.
        if (savedInstanceState == null) {
            chatPresenter().process(ChatAction.Init)
        }
    }

    override fun chatPresenter(): ChatViewModel {
        return viewModel
    }

    override fun onStart() {
        super.onStart()
        chatPresenter().process(ChatAction.Started(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            resultCode == Activity.RESULT_OK -> {
                when (requestCode) {
                    // Only an OK result with request code 1009 and a non-null data URI becomes an
                    // attachment. Cancelled results and results without data are dropped.
                    1009 -> data.dataUri?.let { fileUri ->
                        chatPresenter().process(ChatAction.SendAttachment(fileUri))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Rotation and other configuration changes also pass through onDestroy. Only a real
        // teardown reports Destroyed, so the conversation survives recreation.
        if (!isChangingConfigurations) {
            chatPresenter().process(ChatAction.Destroyed)
        }
        super.onDestroy()
    }

    override fun setupOrientation() {
        // Intentionally empty for this screen
    }

    public override fun onBackPressed() = handleBack()

    override fun applyColours() {
        super.applyColours()
        chatHistoryRecycler.applyBeaconColour(beaconColours())
    }

    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {

        // Changed ranges also scroll to the bottom, so updates to existing rows move the view just
        // as inserts do.
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            scrollToBottom()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            scrollToBottom()
        }

        private fun scrollToBottom() {
            // With zero or one item there is nothing to scroll to. Otherwise the target is the
            // last index, e.g. 5 items scroll to position 4.
            if (chatAdapter.itemCount > 1) {
                chatHistoryRecycler.smoothScrollToPosition(chatAdapter.itemCount - 1)
            }
        }

    }

    private fun setupChat() {
        chatHeaderHelper = ChatHeaderHelper(this, stringResolver(), beaconColours())
        chatHeaderHelper.setup({ handleBack() }, this)

        applyColours()

        chatAdapter = ChatAdapter(
            itemClickedListener = { chatItem ->
                chatPresenter().process(ChatAction.ItemClicked(chatItem.id))
            },
            itemPositionListener = {},
            mediaClickListener = { media ->
                chatPresenter().process(ChatAction.MediaClicked(media))
            },
            retryAttachmentClickListener = ::onAttachmentRetry,
            imageClickListener = ::openFullScreenImageActivity
        )
        chatHistoryRecycler.layoutManager =
            LinearLayoutManager(baseContext, RecyclerView.VERTICAL, false)
        chatHistoryRecycler.adapter = chatAdapter
        // The observer is registered only after the adapter is attached, so the first setItems
        // already triggers the scroll.
        chatAdapter.registerAdapterDataObserver(adapterObserver)

        endChatBottomDialogFragment = ChatContract.create()
    }

    private fun handleBack() {
        // The end-chat dialog is offered only for an active chat with no error. No code here
        // resets hasError, so once an error is rendered, back always exits directly.
        if (chatActive && !hasError) {
            showEndChatDialog()
        } else {
            exitFromSecondary()
        }
    }

    private fun showMessageSnack() {
        chatSnackCoordinator.snack(stringResolver().messageSnackText())
    }

    private fun showConnectionSnack() {
        chatSnackCoordinator.snack(stringResolver().connectionSnackText())
    }

    private fun showEndChatDialog() {
        // The guard keeps the same fragment instance from being shown a second time while it is
        // already added.
        if (!endChatBottomDialogFragment.isAdded) {
            endChatBottomDialogFragment.show(supportFragmentManager, "EndChatBottomDialogFragment")
        }
    }

    private fun dismissEndChatDialog() {
        // Dismiss only applies while the dialog is added and visible, so a DismissEndChat event
        // with no dialog open does nothing.
        if (endChatBottomDialogFragment.isAdded && endChatBottomDialogFragment.isVisible) {
            endChatBottomDialogFragment.dismiss()
        }
    }

    private fun setComposerEnabled() {
        chatBottomBar.setHint(stringResolver().composerHintText())
    }

    private fun clearComposer() {
        chatBottomBar.clearMessage()
    }

    private fun showChatEndedView() {
        chatEndedView.showUserEndedChat {
            finish()
        }
    }

    private fun showEndedState(isInitialMessage: Boolean) {
        chatEndedView.showChatEnded(isInitialMessage,
            dismissAction = {
                exitFromSecondary()
            },
            retryAction = {
                openConversations()
            })
    }

    private fun showEndedState2() {
        chatEndedView.showStaleChat {
            finish()
        }
    }

    private fun showChatViews(
        isInitialMessage: Boolean,
        enableComposer: Boolean = false
    ) {
        // Any visible error or ended view is hidden before the history and composer return. The
        // composer is then re-set up with new listeners each time.
        chatMessageErrorView.hide()
        chatEndedView.hide()
        chatHistoryRecycler.show()
        chatBottomBar.show()
        updateComposerBar(isInitialMessage, enableComposer)
    }

    private fun updateComposerBar(isInitialMessage: Boolean, enableComposer: Boolean) {
        chatBottomBar.setup(isInitialMessage,
            composerFocusedListener = {
                chatPresenter().process(ChatAction.ComposerFocused)
            },
            enableComposer = enableComposer,
            typingStateListener = { setTyping(it) },
            sendMessageListener = {
                sendMessage(chatBottomBar.messageInput, enableComposer)
            },
            sendFileUriListener = ::sendKeyboardAttachment
        )
    }

    private fun handleError(state: UiState.BeaconError) {
        // The flag is set before the views are hidden, so a back press during the error state
        // skips the end-chat dialog.
        hasError = true
        chatMessageErrorView.showError(state)
        hideChatViews()
    }

    private fun onConversationUpdated(state: ChatState.ConversationUpdated) {
        chatActive = true
        chatAdapter.setItems(state.status)
        // isInitialMessage comes from heroState.hasPrevious, not from the item list.
        showChatViews(
            isInitialMessage = state.heroState.hasPrevious
        )
        updateToolbarTitle(state.heroState.authorUi)
        chatHeaderHelper.showChatActive()
    }

    private fun onConversationLoaded(state: ChatState.ConversationLoaded) {
        chatActive = true
        chatHeaderHelper.showChatActive()
        showHistory(
            history = state.status,
            agents = state.heroState.agents
        )
    }

    private fun handleStatusClosed(state: ChatState.ConversationClosed) {
        // A closed conversation still shows its history, with the default disabled composer.
        chatActive = false
        chatHeaderHelper.showChatInactive()
        showHistory(state.status, state.heroState.agents)
    }

    private fun onConversationEnded(state: ChatState.ConversationEnded) {
        chatActive = false
        chatHeaderHelper.showChatInactive()
        // An ended conversation shows its history with the composer enabled, so a new message is
        // sent as SendMessage.
        showHistory(
            history = state.status,
            agents = state.heroState.agents,
            isInitialMessage = false,
            enableComposer = true
        )
    }

    private fun showAgents(agents: List<BeaconAgent>) {
        chatHeaderHelper.showAgents(agents)
    }

    private fun showHistory(
        history: List<ChatItemUi>,
        agents: List<BeaconAgent>,
        isInitialMessage: Boolean = false,
        enableComposer: Boolean = false
    ) {
        chatAdapter.setItems(history)
        showChatViews(isInitialMessage, enableComposer)
        showAgents(agents)
    }

    private fun sendMessage(message: String, showMessageSent: Boolean) {
        if (showMessageSent) {
            chatPresenter().process(ChatAction.SendMessage(message))
        } else {
            chatPresenter().process(ChatAction.SendDraft(message))
        }
    }

    private fun sendKeyboardAttachment(fileUri: Uri) {
        // Attachments from the keyboard are dropped unless the chat is active. File-selector
        // results are not gated this way.
        if (chatActive) {
            chatPresenter().process(ChatAction.SendAttachment(fileUri))
        }
    }

    private fun exitFromSecondary() {
        handleUpFromSecondary()
        finish()
    }

    override fun onConfirmEndChat() {
        // Back is sent before reload, so the view model handles the end request before the screen
        // is rebuilt.
        chatPresenter().process(ChatAction.Back)
        refreshChat()
    }

    private fun refreshChat() {
        reload()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        finish()
    }

    private fun handleStatus(status: ChatStatus, showMessageSent: Boolean) {
        // Clearing chatActive first means back exits immediately instead of offering the end-chat
        // dialog.
        chatActive = false
        hideChatViews()
        chatMessageErrorView.hide()
        chatHeaderHelper.showChatEnded()

        // STALE_UNASSIGNED and USER_END_CHAT_UNASSIGNED get their own views and finish on dismiss.
        // Every other status gets the generic ended view, whose retry opens the conversation list.
        when (status) {
            ChatStatus.STALE_UNASSIGNED -> showEndedState2()
            ChatStatus.USER_END_CHAT_UNASSIGNED -> showChatEndedView()
            else -> showEndedState(showMessageSent)
        }
    }

    private fun hideChatViews() {
        chatHistoryRecycler.hide()
        chatBottomBar.hide()
        chatBottomBar.hideKeyboard()
    }

    override fun onCancelEndChat() {
        // Cancelling sends Created, not Back, so the chat carries on unchanged.
        chatPresenter().process(ChatAction.Created)
    }

    private fun openFullScreenImageActivity(imageUrl: String, view: View) {
        val attachmentImageTransition =
            androidx.core.util.Pair<View, String>(view, "VIEW_FULL_SCREEN_IMAGE_NAME")
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, attachmentImageTransition)
        ContextCompat.startActivity(
            this,
            FullScreenImageActivity.intentFactory.createIntent(this, imageUrl),
            options.toBundle()
        )
    }

    private fun showAuthor(authorUi: AuthorUi) {
        updateToolbarTitle(authorUi)
        chatHeaderHelper.showAuthor(authorUi)
    }

    private fun updateToolbarTitle(authorUi: AuthorUi) {
        toolbar()?.apply {
            title = authorUi.displayName.toString()
        }
        // This also updates the header, so callers get both the toolbar title and the header
        // author.
        chatHeaderHelper.showAuthor(authorUi)
    }

    private fun showAttachmentError(attachmentError: AttachmentError) {
        when (attachmentError) {
            is FileTooLarge -> chatSnackCoordinator.snack(stringResolver().fileTooLargeText())
            is InvalidExtension -> {
                chatSnackCoordinator.snack(
                    stringResolver()
                        .invalidExtensionText(attachmentError.documentFileCompat?.extension().orEmpty())
                )
            }
            is IOError -> chatSnackCoordinator.snack(stringResolver().attachmentIoErrorText())
        }
    }

    private fun onAttachmentRetry(mediaUi: ChatMediaUi) {
        chatPresenter().process(ChatAction.RetryAttachment(mediaUi.eventId))
    }

    private fun setTyping(isTyping: Boolean) {
        if (isTyping) {
            chatPresenter().process(ChatAction.TypingStarted)
        } else {
            chatPresenter().process(ChatAction.TypingStopped)
        }
    }

    override fun handleEvent(event: UiEvent) {
        when (event) {
            is ChatEvent.ShowAuthor -> showAuthor(event.author)
            is ChatEvent.EnableComposer -> chatBottomBar.setInputEnabled(true)
            is ChatEvent.DisableComposer -> chatBottomBar.setInputEnabled(false)
            is ChatEvent.ShowMessageSnack -> showMessageSnack()
            is ChatEvent.ShowConnectionSnack -> showConnectionSnack()
            is ChatEvent.DismissEndChat -> dismissEndChatDialog()
            is ChatEvent.OpenFileUri -> openFileFromUri(event.uri)
            is AttachmentErrorEvent -> showAttachmentError(event.error)
            is OpenFileSelectorEvent -> openFileSelector()
            is ChatEvent.ClearComposer -> clearComposer()
            is ChatEvent.ComposerDraftChanged -> setComposerEnabled()
        }
    }

    override fun render(state: UiState) {
        when (state) {
            is ChatState.HistoryLoaded -> handleStatus(state.status, state.showMessageSent)
            is ChatState.ConversationLoaded -> onConversationLoaded(state)
            is ChatState.ConversationUpdated -> onConversationUpdated(state)
            is ChatState.ConversationClosed -> handleStatusClosed(state)
            is ChatState.ConversationEnded -> onConversationEnded(state)
            is UiState.BeaconError -> handleError(state)
        }
    }
}
