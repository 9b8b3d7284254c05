/*
 * Drives a reply composer. Actions for the form, draft text, attachments and sending arrive
 * through reduce, and each one updates a cached form or emits events. InitForm builds the form
 * once from the stored contact-form configuration and any saved draft for the conversation. Later
 * actions copy it with new attachments, new draft text and a recomputed canSend flag, so actions
 * that read the form, apart from UpdateMessage, need InitForm to have run first. Attachment
 * copying and sending run on the IO context and return to the UI context to change state, and
 * uncaught coroutine exceptions are logged and published as an error state.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import actions.ComposeAction
import android.net.Uri
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import app.conversation.usecase.SendReplyUseCase
import drafts.DraftsProvider
import app.model.Attachment
import app.attachment.AttachmentHelper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber
import mvi.Action
import mvi.MessageOutcome
import replystate.ComposeReplyEvent
import replystate.SendReplyResult
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore

internal class ComposeReplyReducer(
    private val sendReplyUseCase: SendReplyUseCase,
    private val datastore: BeaconDatastore,
    private val draftsProvider: DraftsProvider,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

  private val exceptionHandler: CoroutineExceptionHandler = ComposeReplyExceptionHandler(this)
  private val scope: CoroutineScope = GlobalScope + exceptionHandler

  /**
   * True only while sendReply is waiting on the use case; saveDraftIfIdle checks it.
   */
  private var sending = false
  private val signature: String = ""
  /**
   * Cached form state. Because it is lateinit, reading it before initForm throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var form: SendReplyResult.Form
  private lateinit var originalDraft: String

  override fun reduce(action: Action, previousState: MessageOutcome) {
    when (action) {
      is ComposeAction.InitForm -> initForm(action.conversationId)
      is ComposeAction.SaveDraft -> saveDraftIfIdle(action.conversationId, action.draft)
      is ComposeAction.SendReply -> sendReply(action.conversationId, action.message, action.attachments)
      is ComposeAction.UploadAttachment -> uploadAttachment(action.uri)
      is ComposeAction.RemoveAttachment -> removeAttachment(action.filename)
      is ComposeAction.RefreshSendState -> refreshSendState()
      is ComposeAction.UpdateMessage -> updateMessage(action.message)
      else -> updateViewState(MessageOutcome.Unhandled)
    }
  }

  private fun initForm(conversationId: String) {

    // Later InitForm actions reuse the cached form and ignore the conversation id, keeping
    // whatever the first call built plus any edits made since.
    if (::form.isInitialized) {
      updateViewState(form)
    } else {
      val contactFormConfig = datastore.contactFormConfig()
      // Whether this loaded draft is non-empty is passed into the new form along with the draft
      // text itself.
      originalDraft = draftsProvider.draftFor(conversationId)
      form = SendReplyResult.Form(
          contactFormConfig,
          signature,
          emptyMap(),
          originalDraft.isNotEmpty(),
          originalDraft)
      updateViewState(form)
    }
  }

  /**
   * Needs an initialized form, because the limit check reads its attachments.
   */
  private fun refreshSendState() {
    postViewEvent(
        if (isAttachmentLimitReached()) {
          ComposeReplyEvent.AttachmentLimitReached
        } else {
          ComposeReplyEvent.AttachmentsAvailable
        })
  }

  // A reply holds at most three attachments.
  private fun isAttachmentLimitReached(): Boolean {
    return form.attachments.size == 3
  }

  private fun uploadAttachment(fileUri: Uri) {
    // Validation and the local copy run on the IO context, and only the form update hops to the UI
    // context. An AttachmentUploadException becomes a SendFailed event posted from the IO context,
    // while other exceptions reach the exception handler.
    scope.launch(ioContext) {
      try {
        val attachment = attachmentHelper.validateAndMakeLocalCopy(fileUri)
        withContext(uiContext) { addAttachment(attachment) }
      } catch (ex: AttachmentUploadException) {
        postViewEvent(ComposeReplyEvent.SendFailed(ex))
      }
    }
  }

  private fun addAttachment(attachment: Attachment) {
    with(form) {
      // Attachments are keyed by name, so adding a second file named a.png replaces the first one
      // and leaves the count unchanged.
      val newAttachments = attachments.toMutableMap().also { it.put(attachment.name, attachment) }
      // canSend is recomputed from the current draft and the new list; for example, a blank draft
      // plus one attachment gives true.
      form = copy(
          attachments = newAttachments,
          canSend = canSend(draft, newAttachments.values.toList())
      )

      updateViewState(form)
    }
  }

  private fun removeAttachment(filename: String) {
    with(form) {
      // Removing a name that is not in the map leaves the attachments unchanged, but the form is
      // still copied and re-published.
      val newAttachments = attachments.toMutableMap().also { it.remove(filename) }
      form = copy(
          attachments = newAttachments,
          canSend = canSend(draft, newAttachments.values.toList())
      )

      updateViewState(form)
    }
  }

  /**
   * sendReply sets this flag to true before the use-case call and back to false after it returns.
   */
  fun setSending(sending: Boolean) {
    this.sending = sending
  }

  private fun updateMessage(message: String) {
    updateViewState(
        if (::form.isInitialized) {
          form = form.copy(
              signature = signature,
              canSend = canSend(message, form.attachments.values.toList()),
              draft = message
          )
          form
        } else {
          MessageOutcome.Idle
        })
  }

  private fun saveDraft(conversationId: String, draftText: String) {
    draftsProvider.saveDraft(conversationId, draftText)
    // The send-button event follows only the saved text, not the attachments; for example,
    // whitespace-only text disables the button.
    postViewEvent(ComposeReplyEvent.SendButtonEnabled(draftText.isNotBlank()))
  }

  private fun saveDraftIfIdle(conversationId: String, draft: String) {

    // While a reply is in flight the draft is not saved, and the Sending state is published again
    // instead.
    if (sending) {
      updateViewState(SendReplyResult.Sending)
    } else {
      saveDraft(conversationId, draft)
    }
  }

  private fun sendReply(
      conversationId: String,
      fullMessageText: String,
      attachments: List<Attachment>
  ) {

    // Checks the text and list passed with the action, not the cached form.
    if (!canSend(fullMessageText, attachments)) {
      postViewEvent(ComposeReplyEvent.MissingContent)
      return
    }

    // The flag and the Sending state are set on the UI context before the IO call, and the
    // use-case result becomes the new view state once the call returns.
    scope.launch(uiContext) {
      setSending(true)
      updateViewState(SendReplyResult.Sending)
      val sendResult = withContext(ioContext) {
        sendReplyUseCase
            .sendReply(conversationId, fullMessageText, attachments)
      }

      setSending(false)
      updateViewState(sendResult)
    }
  }

  private fun canSend(
      message: String,
      attachments: List<Attachment>
  ): Boolean {
    // Either part is enough: text of two spaces with no attachments gives false, while empty text
    // with one attachment gives true.
    return attachments.isNotEmpty() || message.isNotBlank()
  }

  /**
   * Logs the throwable and publishes it through the owning reducer as an Error view state.
   */
  private class ComposeReplyExceptionHandler(
      private val reducer: ComposeReplyReducer
  ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
      Timber.e(exception, "BeaconComposeReplyReducer CoroutineExceptionHandler Caught $exception")
      reducer.updateViewState(MessageOutcome.Error(exception))
    }
  }
}
