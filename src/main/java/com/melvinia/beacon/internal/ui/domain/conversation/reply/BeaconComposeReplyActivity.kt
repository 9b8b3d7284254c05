/*
 * Runs a bottom-sheet screen where the user writes a reply, with optional attachments, to the
 * conversation whose id arrives in the launch intent. The activity forwards user input to the view
 * model as ComposeAction objects and draws what comes back. onStateChanged switches between the
 * form, loading, error and finished views, while onEvent handles one-off outcomes such as closing,
 * opening the file selector or showing a snackbar. Back press, a tap outside the sheet and hiding
 * the sheet all dispatch SaveDraft rather than closing directly.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.attachment.BeaconActivity as BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconAttachmentsView
import com.melvinia.beacon.internal.ui.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import androidx.core.widget.doAfterTextChanged as afterTextChanged
import app.textinput.ActivityKt
import app.textinput.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import app.textinput.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.ui.R
import mvi.ViewEvent as ChatEvent
import mvi.MessageOutcome as ChatState
import mvi.StateHolder
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import app.model.Attachment
import replystate.ComposeReplyEvent
import replystate.ComposeReplyEvent.SendFailed as AttachmentErrorEvent
import beacon.sdk.core.internal.data.attachment.AttachmentFile
import replystate.ComposeReplyEvent.MissingContent as EmptyMessageEvent
import actions.ComposeAction as ReplyAction
import replystate.SendReplyResult as ReplyViewState
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconComposeReplyActivity : BeaconBaseActivity() {

    /**
     * Resolved from Koin under the "compose_reply" qualifier and also returned by getStateHolder,
     * so the base activity and every dispatch here use this one instance.
     */
    private val viewModel: ChatViewModel by viewModel(named("compose_reply"))

    override fun getStateHolder(): StateHolder = viewModel

    /**
     * Assigned in watchMessageInput during onCreate, before any form state is rendered;
     * setMessageText detaches and reattaches it, and that would throw if it were still unset.
     */
    private lateinit var validationWatcher: TextWatcher
    /**
     * The attachment map last drawn, keyed by name; it starts empty, so the first form with
     * attachments draws every entry.
     */
    private var renderedAttachments: Map<String, Attachment> = emptyMap()

    /**
     * Each view is looked up on first access, which works only after setContentView in onCreate.
     */
    private val composeReplyContainer by lazy {
        findViewById<ScrollView>(R.id.compose_reply_container)
    }
    private val messageInput by lazy {
        findViewById<AppCompatEditText>(R.id.beacon_send_reply_message)
    }
    private val headingView by lazy {
        findViewById<TextView>(R.id.beacon_send_reply_heading)
    }
    private val bottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_reply_bottom_bar)
    }
    private val attachmentsView by lazy {
        findViewById<BeaconAttachmentsView>(R.id.beacon_send_reply_attachments)
    }
    private val loadingView by lazy {
        findViewById<BeaconLoadingView>(R.id.beacon_message_loading)
    }
    private val errorView by lazy {
        findViewById<BeaconErrorView>(R.id.beacon_message_error_view)
    }
    private val bottomSheet by lazy {
        findViewById<FrameLayout>(R.id.bottom_sheet)
    }

    /**
     * Reads the id that launch put under EXTRA_MESSAGE.
     */
    private fun messageId(): String {
        return ActivityKt.getIntentStringExtra(this, EXTRA_MESSAGE)
    }

    /**
     * Called right after finish, so the slide-down pair replaces the default closing transition.
     */
    private fun playExitAnimation() {
        overridePendingTransition(
            R.anim.hs_beacon_slide_in_down,
            R.anim.hs_beacon_slide_out_down
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        setupViews()
        // InitForm is dispatched only on first creation, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {
            viewModel.dispatch(ReplyAction.InitForm(conversationId = messageId()))
        }
    }

    override fun onEvent(event: ChatEvent) {
        // SendButtonEnabled closes the screen: true sets RESULT_WITH_DRAFT (100), false sets
        // RESULT_WITHOUT_DRAFT (101).
        when (event) {
            is ComposeReplyEvent.SendButtonEnabled -> finishWithResult(event.enabled)
            is EmptyMessageEvent -> showMessageError()
            is AttachmentErrorEvent -> showAttachmentError(event.error)
            is ComposeReplyEvent.AttachmentsAvailable -> ActivityKt.openFileSelector(this)
            is ComposeReplyEvent.AttachmentLimitReached -> showSnack()
        }
    }

    override fun onStateChanged(state: ChatState) {
        // SendReplyFailure is wrapped into the generic Error, so both failure kinds go through
        // showError and get the same retry action.
        when (state) {
            is ReplyViewState.Form -> renderContent(state)
            is ReplyViewState.SendReplySuccess -> onCompleted()
            is ReplyViewState.Sending -> showLoading()
            is ReplyViewState.SendReplyFailure -> showError(ChatState.Error(state.throwable))
            is ChatState.Error -> showError(state)
        }
    }

    override fun renderContent() {
        messageInput.hint = strings().addYourMessageHint
        headingView.text = strings().addReplyLabel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1009 is the request code used by the file selector
        if (requestCode == 1009) {
            // A cancelled pick, or a result without a uri, dispatches nothing.
            if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { uri ->
                    viewModel.dispatch(ReplyAction.UploadAttachment(uri))
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back does not finish here; the screen closes only when onEvent later receives
        // SendButtonEnabled.
        sendReply()
    }

    private fun showLoading() {
        loadingView.show()
        loadingView.hideKeyboard()
        errorView.hide()
        composeReplyContainer.hide()
        bottomBar.hide()
    }

    private fun showError(error: ChatState.Error) {
        errorView.show()
        // Retry re-sends the text currently in the input, together with whatever attachmentsView
        // holds at that moment.
        errorView.showError(error) { submitReply(messageInput.text.toString()) }
        loadingView.hide()
        loadingView.hideKeyboard()
        bottomBar.hide()
    }

    private fun showSnack() {
        attachmentsView.snack(strings().maxAttachmentsReachedText)
    }

    private fun showComposer() {
        composeReplyContainer.show()
        bottomBar.show()
        errorView.hide()
        loadingView.hide()
    }

    private fun sendReply() {
        // Dispatches SaveDraft, not SendReply. It is shared by back press, outside taps and hiding
        // the sheet.
        viewModel.dispatch(ReplyAction.SaveDraft(messageId(), messageInput.text.toString()))
    }

    private fun closeComposer() {
        finish()
        playExitAnimation()
    }

    private fun submitReply(message: String) {
        viewModel.dispatch(ReplyAction.SendReply(messageId(), message, attachmentsView.getAttachments()))
    }

    private fun pickFile() {
        // The attach button does not open the selector itself. onEvent opens it on
        // AttachmentsAvailable, or shows a snackbar on AttachmentLimitReached.
        viewModel.dispatch(ReplyAction.RefreshSendState)
    }

    private fun openFile(uri: Uri) {
        ActivityKt.openFileFromUri(this, uri)
    }

    private fun watchMessageInput() {
        // Each edit dispatches UpdateMessage with the full text. The returned watcher is kept so
        // that setMessageText can detach it.
        validationWatcher = messageInput.afterTextChanged {
            viewModel.dispatch(ReplyAction.UpdateMessage(messageInput.text.toString()))
        }
    }

    private fun setupViews() {
        setupBottomSheet()
        findViewById<View>(R.id.touch_outside)
            .setOnClickListener { sendReply() }
        watchMessageInput()
        renderContent()
    }

    private fun setupBottomSheet() {
        BottomSheetBehavior.from(bottomSheet).apply {
            // The sheet opens fully expanded. Because it is hideable, a downward swipe can hide
            // it, and the callback turns that into a SaveDraft dispatch.
            state = BottomSheetBehavior.STATE_EXPANDED
            isHideable = true
            setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        sendReply()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // noop
                }
            })
        }
    }

    private fun renderContent(content: ReplyViewState.Form) {
        // The limit of three attachments is checked when one is picked (RefreshSendState).
        bottomBar.render(
            showAttachment = content.config.allowAttachments,
            attachmentLocked = false,
            sendEnabled = content.canSend,
            attachmentClick = { pickFile() },
            sendClick = { submitReply(messageInput.text.toString()) }
        )
        renderAttachments(
            content,
            onAttachmentClick = { attachment ->
                openFile(attachment.getOriginalUriAsUri())
            },
            onAttachmentAction = { state ->
                viewModel.dispatch(ReplyAction.RemoveAttachment(state))
            }
        )
        // The signature is passed first and the draft second, matching restoreMessage's
        // savedMessage and message parameters.
        restoreMessage(content.signature, content.draft)
    }

    private fun renderAttachments(
        content: ReplyViewState.Form,
        onAttachmentClick: (Attachment) -> Unit,
        onAttachmentAction: (String) -> Unit
    ) {
        // Each state only re-renders the attachment list when the map differs from the last one
        // drawn: names no longer in it are removed, the others drawn.
        if (renderedAttachments != content.attachments) {
            (renderedAttachments.keys - content.attachments.keys).forEach { name ->
                attachmentsView.render(AttachmentFile.Remove(name), onAttachmentClick, onAttachmentAction)
            }
            // Stored before drawing, so the next state compares against this map.
            renderedAttachments = content.attachments
            content.attachments.values.forEach { state ->
                attachmentsView.render(
                    AttachmentFile.Add(state),
                    onAttachmentClick,
                    onAttachmentAction
                )
            }
        }
    }

    private fun showMessageError() {
        // showComposer runs first to bring the form back if loading or error was on screen, then
        // the required-field text is shown with the message label.
        showComposer()
        messageInput.error = strings().getRequiredCustomFieldMessage(strings().messageLabel)
    }

    private fun showAttachmentError(error: AttachmentError) {
        error.message?.let {
            attachmentsView.snack(it)
        }
    }

    private fun restoreMessage(savedMessage: String, message: String) {
        // Example: a draft of "" with the signature "Thanks" fills in "Thanks"; a draft of "Hi" is
        // used instead of any signature.
        if (message.isEmpty()) {
            setMessageText(savedMessage)
        } else {
            setMessageText(message)
        }
    }

    private fun setMessageText(msg: String) {
        val messageSpan = msg.toSpannableStringBuilder()
        // Writes only into an empty input, so text the user has already typed is not replaced by
        // later form states.
        if (messageInput.text.isNullOrEmpty() && messageInput.text != messageSpan) {
            // The watcher is removed during setText so that filling the field does not dispatch
            // UpdateMessage. It is re-added afterwards, and the caret moves to the end of the
            // text.
            messageInput.removeTextChangedListener(validationWatcher)
            messageInput.setText(msg)
            messageInput.setSelection(msg.length)
            messageInput.addTextChangedListener(validationWatcher)
        }
    }

    private fun finishWithResult(sent: Boolean) {
        // setResult runs before finish in closeComposer, so the caller receives this code.
        setResult(if (sent) BeaconComposeReplyActivity.RESULT_WITH_DRAFT else BeaconComposeReplyActivity.RESULT_WITHOUT_DRAFT)
        closeComposer()
    }

    private fun onCompleted() {
        setResult(Activity.RESULT_OK)
        closeComposer()
    }

    companion object {
        /**
         * Readable everywhere but settable only here, so callers can match request code 99 and
         * result codes 100 and 101 in their own onActivityResult.
         */
        var REQUEST_CODE = 99
            private set
        var RESULT_WITH_DRAFT = 100
            private set
        var RESULT_WITHOUT_DRAFT = 101
            private set
        private var EXTRA_MESSAGE = "com.melvinia.beacon.ui.EXTRA_MESSAGE"

        fun launch(
            context: Activity,
            messageId: String
        ) {
            // The id is stored under EXTRA_MESSAGE, and the screen is started for a result with
            // REQUEST_CODE on the calling Activity.
            val intent = Intent(context, BeaconComposeReplyActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE, messageId)
            }
            context.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
