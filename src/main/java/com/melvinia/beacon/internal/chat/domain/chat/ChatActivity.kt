/*
 * Runs the chat screen: it draws each ChatViewState from an MVI view model and turns user actions
 * into ChatEvent objects sent back to it. onCreate builds the layout and runs setupChat, which
 * wires the message list, composer buttons, header and rating panel, then calls bind(this). Every
 * render copies three flags (chatActive, hasError, emailRequired) out of the state, and back
 * presses, the send button and the composer hint read them between renders. One-off side effects
 * arrive through reactTo and become navigation, file pickers or snackbars. Back presses, both
 * header buttons and the end-chat dialog all go through handleBack, which asks before leaving a
 * running chat.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import app.chat2.ChatEvent
import app.chat2.ChatMotionSceneDelegate
import app.chat2.ChatViewStateUpdate
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import app.chat2.EndChatDialogFragment
import chat.rating.ChatRatingView
import app.chat2.ChatSideEffect
import app.chat2.ChatViewState
import app.mvi.MviView
import app.mvi.MviViewModel
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.chat.common.FullScreenImageActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.chat.domain.chat.adapter.ChatAdapter
import app.attachment.BeaconActivity as BeaconBaseActivity
import app.textinput.ActivityKt
import app.textinput.EditTextKt
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import app.textinput.setVisible
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_chat.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * Acts as the MVI view for the chat view model and as the listener for the end-chat dialog's two
 * choices.
 */
internal class ChatActivity : BeaconBaseActivity(),
    MviView<ChatEvent, ChatViewState, ChatSideEffect>, EndChatDialogFragment.EndChatDialogListener {

    private lateinit var chatAdapter: ChatAdapter
    private lateinit var chatRatingView: ChatRatingView
    private lateinit var chatHeaderView: ChatHeaderView

    private lateinit var endChatBottomDialogFragment: EndChatDialogFragment

    /**
     * Set only in render: chatActive is true when the chat has not ended and has at least one
     * event; hasError is true only for an UnrecoverableError end reason.
     */
    private var chatActive = false
    private var hasError = false
    /**
     * When true, the send button saves the typed text as an email address instead of sending it,
     * and the composer shows the email hint.
     */
    private var emailRequired = false

    /**
     * Koin resolves the view model bound under the qualifier "CHAT_SCREEN", lazily on first
     * access.
     */
    override val viewModel: MviViewModel<ChatEvent, ChatViewState, ChatSideEffect> by viewModel(named("CHAT_SCREEN"))

    companion object Starter {
        fun createIntent(context: Context): Intent {
            return Intent(context, ChatActivity::class.java).apply {
                // With CLEAR_TOP, if a ChatActivity already sits in the task, the activities above
                // it are cleared instead of a second chat screen being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        fun start(context: Context) {
            val intent = createIntent(context)
            context.startActivity(intent)
        }

        fun startForResult(activity: Activity) {
            val intent = createIntent(activity)
            // The caller's onActivityResult receives this request code, 1011, when the chat screen
            // finishes.
            activity.startActivityForResult(intent, 1011)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        setupToolbar()
        setupChat()
        bind(this)

        // OnCreate(false) is dispatched only on a fresh start, not when the activity is recreated
        // from a saved bundle.
        if (savedInstanceState == null) {
            chatPresenter().dispatch(ChatEvent.OnCreate(false))
        }
    }

    /**
     * Every dispatch in this class goes through this accessor, which simply returns the injected
     * view model.
     */
    private fun chatPresenter(): MviViewModel<ChatEvent, ChatViewState, ChatSideEffect> {
        return viewModel
    }

    override fun renderContent() {
        setTitle(R.string.hs_beacon_chat_title)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK result for request code 1009 that carries a data Uri becomes
        // SendSelectedAttachment; cancelled results, other codes and a null Uri are ignored.
        when {
            resultCode == Activity.RESULT_OK -> {
                when (requestCode) {
                    1009 -> data?.data?.let { fileUri ->
                        chatPresenter().dispatch(ChatEvent.SendSelectedAttachment(fileUri))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Rotation and other configuration changes also pass through onDestroy. Only a real
        // teardown reports BeaconClosed, so the conversation survives recreation.
        if (!isChangingConfigurations) {
            chatPresenter().dispatch(ChatEvent.BeaconClosed.instance)
        }
        super.onDestroy()
    }

    public override fun onBackPressed() = handleBack()

    /**
     * Registered on the adapter in setupChat, so each insert or change in the list scrolls the
     * history to its newest entry.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            scrollToBottom()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            scrollToBottom()
        }

        private fun scrollToBottom() {
            // A list with zero or one item does not scroll; with 5 items it smooth-scrolls to
            // position 4.
            if (chatAdapter.itemCount > 1) {
                chatHistoryRecycler.smoothScrollToPosition(chatAdapter.itemCount - 1)
            }
        }

    }

    private fun setupChat() {
        chatAdapter = ChatAdapter(
            onResendMessage = { message -> chatPresenter().dispatch(ChatEvent.ResendFailedMessage(message.eventId)) },
            onResendAttachment = { media -> chatPresenter().dispatch(ChatEvent.ResendFailedAttachment(media.parentEventId)) },
            onImageTap = ::openFullScreenImageActivity,
            onOpenAttachment = { media -> chatPresenter().dispatch(ChatEvent.OpenAttachment(media)) }
        )
        // A vertical, non-reversed layout puts the last index, and so the newest event, at the
        // bottom.
        chatHistoryRecycler.layoutManager =
            LinearLayoutManager(baseContext, RecyclerView.VERTICAL, false)
        chatHistoryRecycler.adapter = chatAdapter
        chatAdapter.registerAdapterDataObserver(adapterObserver)
        chatSendButton.setOnClickListener {
            sendMessage(chatMessageInput.text.toString(), !emailRequired)
        }
        chatAttachButton.setOnClickListener { chatPresenter().dispatch(ChatEvent.SelectAttachment.instance) }
        // The listener hands a boolean to setTyping, which turns it into UserTyping or
        // UserStoppedTyping.
        EditTextKt.addTypingListener(chatMessageInput, 3000L) { setTyping(it) }

        // One dialog instance is created here and reused for every back press.
        endChatBottomDialogFragment = EndChatDialogFragment.newInstance()
        chatHeaderView = ChatHeaderView.create(this, ChatMotionSceneDelegate(chatMotionLayout))
        // The header's back and exit buttons take the same path as the system back button.
        chatHeaderView.onBackClickListener = { handleBack() }
        chatHeaderView.onExitClickListener = { handleBack() }
        chatRatingView = ChatRatingView.create(this)
        // The panel's result (rating sent or skipped) ends the chat on this screen.
        chatRatingView.stateLiveData.observe(this) { result ->
            result.getContentIfNotHandled()?.let { chatPresenter().dispatch(ChatEvent.Dismiss.instance) }
        }
    }

    /**
     * Asks before leaving only while a chat is running without an unrecoverable error; an ended
     * chat, an empty history or an error state simply finishes.
     */
    private fun handleBack() {
        if (chatActive && !hasError) {
            showEndChatDialog()
        } else {
            exitFromSecondary()
        }
    }

    private fun showEndChatDialog() {
        // Checking isAdded keeps quick repeated back presses from showing the same fragment twice.
        if (!endChatBottomDialogFragment.isAdded) {
            endChatBottomDialogFragment.show(supportFragmentManager, "EndChatBottomDialogFragment")
        }
    }

    /**
     * Called by the dialog when the user chooses to end the chat; the reducer decides what
     * follows.
     */
    override fun onEndChat() {
        chatPresenter().dispatch(ChatEvent.EndChat.instance)
    }

    /** Hiding leaves the chat running: the reducer answers with Dismissed, which closes the screen. */
    override fun onHideChat() {
        chatPresenter().dispatch(ChatEvent.ExitChatClick(true))
    }

    private fun setComposerEnabled() {
        // The hint follows emailRequired, so the same input field asks for an email address or a
        // message.
        chatMessageInput.setHint(if (emailRequired) R.string.hs_beacon_chat_email_hint else R.string.hs_beacon_chat_composer_hint)
    }

    private fun clearComposer() {
        chatMessageInput.text.clear()
    }

    private fun showChatViews() {
        chatHistoryRecycler.show()
        chatBottomBar.show()
        setComposerEnabled()
    }

    /**
     * The flag false means the text is stored as the user's email rather than sent as a chat
     * message.
     */
    private fun sendMessage(message: String, showMessageSent: Boolean) {
        if (showMessageSent) {
            chatPresenter().dispatch(ChatEvent.SendMessage(message))
        } else {
            chatPresenter().dispatch(ChatEvent.SaveEmail(message))
        }
    }

    private fun sendKeyboardAttachment(fileUri: Uri) {
        // Attachments from this path are sent only while the chat is running.
        if (chatActive) {
            chatPresenter().dispatch(ChatEvent.SendSelectedAttachment(fileUri))
        }
    }

    private fun exitFromSecondary() {
        finish()
    }

    private fun openFullScreenImageActivity(imageUrl: String, view: View) {
        // The tapped view is paired with the transition name "VIEW_FULL_SCREEN_IMAGE_NAME", so the
        // scene transition can animate it into the full-screen image when the target view uses
        // that name.
        val attachmentImageTransition =
            androidx.core.util.Pair<View, String>(view, "VIEW_FULL_SCREEN_IMAGE_NAME")
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, attachmentImageTransition)
        ContextCompat.startActivity(
            this,
            FullScreenImageActivity.createIntent(this, imageUrl),
            options.toBundle()
        )
    }

    private fun showAttachmentError(attachmentError: AttachmentError) {
        when (attachmentError) {
            is FileTooLarge -> chatBottomBar.snack(strings().attachmentSizeErrorText)
            is InvalidExtension -> {
                // When documentFileCompat or its extension is null, orEmpty passes an empty
                // extension to the message.
                chatBottomBar.snack(
                    strings()
                        .getInvalidExtensionError(attachmentError.documentFileCompat?.extension().orEmpty())
                )
            }
            // Any other attachment error is a failure to read or copy the file.
            else -> chatBottomBar.snack(strings().attachmentUploadErrorText)
        }
    }

    /**
     * Receives the typing listener's state changes and reports each one as its own event.
     */
    private fun setTyping(isTyping: Boolean) {
        if (isTyping) {
            chatPresenter().dispatch(ChatEvent.UserTyping.instance)
        } else {
            chatPresenter().dispatch(ChatEvent.UserStoppedTyping.instance)
        }
    }

    private fun hideChatViews() {
        chatHistoryRecycler.hide()
        chatBottomBar.hide()
        // The keyboard is hidden along with the views, so it does not stay open over a hidden
        // composer.
        chatBottomBar.hideKeyboard()
    }

    override fun reactTo(event: ChatSideEffect) {
        // Navigate and Dismissed both just finish the activity; side effects not listed here are
        // ignored.
        when (event) {
            is ChatSideEffect.ClearMessageInput -> clearComposer()
            is ChatSideEffect.Navigate -> exitFromSecondary()
            is ChatSideEffect.Dismissed -> exitFromSecondary()
            is ChatSideEffect.OpenLocalFile -> ActivityKt.openFileFromUri(this, event.uri)
            is ChatSideEffect.GetAttachment -> ActivityKt.openFileSelector(this)
            is ChatSideEffect.AttachmentUploadError -> showAttachmentError(event.exception)
            is ChatSideEffect.MaxAttachmentsReached -> chatBottomBar.snack(strings().maxAttachmentsReachedText)
            is ChatSideEffect.AttachmentDownloadError -> chatBottomBar.snack(strings().chatDownloadErrorText)
            else -> {}
        }
    }

    override fun render(state: ChatViewState) {
        // The flags are set before anything is drawn, so a back press after this render already
        // sees the new state.
        hasError = state.chatEndedReason is ChatViewState.ChatEndedReason.UnrecoverableError
        chatActive = !state.isChatEnded && state.events.isNotEmpty()
        emailRequired = state.isEmailRequired
        chatAdapter.setItems(state.events)
        chatAttachButton.setVisible(state.enableAttachments)
        chatHeaderView.setAvailableAgents(state.agents)
        // A null assignedAgent leaves whatever agent the header already shows.
        state.assignedAgent?.let { chatHeaderView.setAssignedAgent(it) }
        // The update field picks a one-time header or rating action for this render; any other
        // value, INITIAL included, does nothing here.
        when (state.chatViewStateUpdate) {
            // When an agent leaves, the header gets the full agent list again.
            ChatViewStateUpdate.AGENT_LEFT -> chatHeaderView.setAgents(state.agents)
            // A chat that ended with an agent offers the rating panel once, when the reducer asks;
            // the header shows the end only after it.
            ChatViewStateUpdate.RATE_CHAT -> state.assignedAgent?.let { chatRatingView.dispatchAgentAssigned(it) }
            ChatViewStateUpdate.ENDED -> chatHeaderView.onHeaderTapped()
            else -> {}
        }
        // The composer shows once the reducer's first state arrives, so nothing is typed while its
        // start-up still clears the stored chat.
        if (hasError) hideChatViews() else if (state.chatViewStateUpdate != ChatViewStateUpdate.INITIAL) showChatViews()
    }
}
