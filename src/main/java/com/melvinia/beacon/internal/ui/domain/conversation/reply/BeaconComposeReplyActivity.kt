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
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.getDataUri
import com.melvinia.beacon.internal.ui.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.openFileFromUri
import com.melvinia.beacon.internal.ui.extensions.openFileSelector
import com.melvinia.beacon.internal.ui.extensions.setTextAndSelect
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.ui.R
import beacon.sdk.core.presentation.base.mvi.ChatEvent
import beacon.sdk.core.presentation.base.mvi.ChatState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ChatViewModel
import app.model.Attachment
import beacon.sdk.core.presentation.conversation.reply.AttachmentAction
import beacon.sdk.core.presentation.conversation.reply.AttachmentErrorEvent
import beacon.sdk.core.presentation.conversation.reply.AttachmentState
import beacon.sdk.core.presentation.conversation.reply.EmptyMessageEvent
import beacon.sdk.core.presentation.conversation.reply.MessageEvent
import beacon.sdk.core.presentation.conversation.reply.ReplyAction
import beacon.sdk.core.presentation.conversation.reply.ReplyViewState
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconComposeReplyActivity : BeaconBaseActivity() {

    override val viewModel: ChatViewModel by viewModel(named("compose_reply"))

    private lateinit var validationWatcher: TextWatcher
    private var renderedAttachments: Map<String, AttachmentState> = emptyMap()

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
     * Reads the id that start put under EXTRA_MESSAGE.
     */
    private fun messageId(): String {
        return getIntentStringExtra(EXTRA_MESSAGE)
    }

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
        // On recreation the view model keeps its state, so Open is dispatched only on first
        // creation to avoid reloading the reply.
        if (savedInstanceState == null) {
            viewModel.dispatch(ReplyAction.Open(messageId = messageId()))
        }
    }

    override fun onEvent(event: ChatEvent) {
        when (event) {
            is MessageEvent -> setMessageText(event.message)
            is EmptyMessageEvent -> showMessageError()
            is AttachmentErrorEvent -> showAttachmentError(event.error)
        }
    }

    override fun onState(state: ChatState) {
        when (state) {
            is ReplyViewState.Content -> renderContent(state)
            is ReplyViewState.Completed -> onCompleted()
            is ReplyViewState.Loading -> showLoading()
            is ReplyViewState.Error -> showError(state)
            is ChatState.SnackMessage -> showSnack()
        }
    }

    override fun updateHeader() {
        messageInput.hint = viewState.messageHint
        headingView.text = viewState.heading
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1009 is the request code used by the file selector
        if (requestCode == 1009) {
            if (resultCode == Activity.RESULT_OK) {
                data.getDataUri()?.let { uri ->
                    viewModel.dispatch(ReplyAction.FileSelected(uri))
                }
            }
        }
    }

    /**
     * Back does not finish directly. It sends the current text, and the activity closes only when
     * the resulting state arrives.
     */
    override fun onBackPressed() {
        sendReply()
    }

    /**
     * The keyboard is hidden so it does not stay over the loading screen after the composer is
     * hidden.
     */
    private fun showLoading() {
        loadingView.show()
        loadingView.hideKeyboard()
        errorView.hide()
        composeReplyContainer.hide()
        bottomBar.hide()
    }

    private fun showError(error: ChatState.BeaconError) {
        errorView.show()
        // Retry resubmits whatever text and attachments are currently in the composer.
        errorView.showError(error) { submitReply(messageInput.text.toString()) }
        loadingView.hide()
        loadingView.hideKeyboard()
        bottomBar.hide()
    }

    private fun showSnack() {
        attachmentsView.snack(viewState.snackMessage)
    }

    private fun showComposer() {
        composeReplyContainer.show()
        bottomBar.show()
        errorView.hide()
        loadingView.hide()
    }

    /**
     * Send carries only the text. Submit also carries the attachments. Back, touching outside and
     * hiding the sheet all go through Send.
     */
    private fun sendReply() {
        viewModel.dispatch(ReplyAction.Send(messageId(), messageInput.text.toString()))
    }

    /**
     * The transition must be overridden right after finish so the exit slides the sheet down
     * instead of using the default animation.
     */
    private fun closeComposer() {
        finish()
        playExitAnimation()
    }

    private fun submitReply(message: String) {
        viewModel.dispatch(ReplyAction.Submit(messageId(), message, attachmentsView.attachments))
    }

    private fun pickFile() {
        openFileSelector()
    }

    private fun openFile(uri: Uri) {
        openFileFromUri(uri)
    }

    private fun watchMessageInput() {
        validationWatcher = messageInput.afterTextChanged {
            viewModel.dispatch(ReplyAction.TextChanged(messageInput.text.toString()))
        }
    }

    private fun setupViews() {
        setupBottomSheet()
        findViewById<View>(R.id.touch_outside)
            .setOnClickListener { sendReply() }
        watchMessageInput()
        updateHeader()
    }

    private fun setupBottomSheet() {
        // The sheet starts expanded and is hideable, so swiping it down reaches STATE_HIDDEN,
        // which hands the text to sendReply.
        BottomSheetBehavior.from(bottomSheet).apply {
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

    private fun renderContent(content: ReplyViewState.Content) {
        // The keyboard may only be opened while the sheet is fully expanded.
        bottomBar.render(
            withAttachments = content.config.allowAttachments,
            canOpenKeyboard = content.sheetState == BottomSheetBehavior.STATE_EXPANDED,
            canSend = content.canSend,
            onSelectAttachmentClick = { pickFile() },
            onSubmitClick = { submitReply(messageInput.text.toString()) }
        )
        renderAttachments(
            content,
            onAttachmentClick = { attachment ->
                openFile(attachment.originalUriAsUri)
            },
            onAttachmentAction = { state ->
                viewModel.dispatch(AttachmentAction.Clicked(state))
            }
        )
        restoreMessage(content.savedMessage, content.message)
    }

    private fun renderAttachments(
        content: ReplyViewState.Content,
        onAttachmentClick: (Attachment) -> Unit,
        onAttachmentAction: (String) -> Unit
    ) {
        // Each state only re-renders the attachment list when the map differs from the last one
        // drawn. Uploaded and failed entries are drawn; all other states are skipped.
        if (renderedAttachments != content.attachments) {
            renderedAttachments = content.attachments
            content.attachments.values.forEach { state ->
                when (state) {
                    is AttachmentState.UploadedAttachment -> {
                        attachmentsView.render(
                            state.file,
                            onAttachmentClick,
                            onAttachmentAction
                        )
                    }
                    is AttachmentState.FailedAttachment -> {
                        attachmentsView.render(
                            state.file,
                            onAttachmentClick,
                            onAttachmentAction
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun showMessageError() {
        showComposer()
        messageInput.error = viewState.messageError
    }

    /**
     * An error without a message shows nothing.
     */
    private fun showAttachmentError(error: AttachmentError) {
        error.message?.let {
            attachmentsView.snack(it)
        }
    }

    /**
     * A non-empty current message wins; an empty one falls back to the saved message.
     */
    private fun restoreMessage(savedMessage: String, message: String) {
        if (message.isEmpty()) {
            setMessageText(savedMessage)
        } else {
            setMessageText(message)
        }
    }

    /**
     * Writes only into an empty field, so text the user already typed is never overwritten. The
     * watcher is detached around the write so this programmatic change does not dispatch
     * TextChanged back to the view model.
     */
    private fun setMessageText(msg: String) {
        val messageSpan = msg.toSpannableStringBuilder()
        if (messageInput.text.isNullOrEmpty() && messageInput.text != messageSpan) {
            messageInput.removeTextChangedListener(validationWatcher)
            messageInput.setTextAndSelect(msg)
            messageInput.addTextChangedListener(validationWatcher)
        }
    }

    private fun finishWithResult(sent: Boolean) {
        setResult(if (sent) BeaconComposeReplyActivity.RESULT_SENT else BeaconComposeReplyActivity.RESULT_CANCELLED)
        closeComposer()
    }

    /**
     * Completion reports RESULT_OK to the caller that started this screen for a result.
     */
    private fun onCompleted() {
        setResult(Activity.RESULT_OK)
        closeComposer()
    }

    /**
     * Callers match REQUEST_CODE in their own onActivityResult. The setters are private so these
     * codes cannot be changed from outside.
     */
    companion object {
        var REQUEST_CODE = 99
            private set
        var RESULT_SENT = 100
            private set
        var RESULT_CANCELLED = 101
            private set
        private var EXTRA_MESSAGE = "com.melvinia.beacon.ui.EXTRA_MESSAGE"

        /**
         * Started for a result so the caller learns how the reply ended.
         */
        fun start(
            context: Activity,
            messageId: String
        ) {
            val intent = Intent(context, BeaconComposeReplyActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE, messageId)
            }
            context.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
