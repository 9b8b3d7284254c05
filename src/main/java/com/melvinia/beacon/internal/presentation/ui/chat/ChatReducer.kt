/*
 * Drives the chat screen: view actions arriving through reduce, lists of stored chat events and
 * distinct ChatState updates are each routed to a handler. Each handler either posts a new
 * ChatViewState or emits a ChatSideEffect for the view. Repository and use-case work runs in
 * coroutines launched on a GlobalScope-based scope with the configured IO dispatcher, and results
 * are posted back on the main dispatcher. onResume must be called with a lifecycle owner before
 * store and chat-state changes can reach reduce. Chat endings funnel through notifyChatEnded, and
 * an exception escaping a coroutine launched on that scope reaches ExceptionHandler, which ends
 * the chat as an unrecoverable error.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.distinctUntilChanged
import app.chat.ChatState
import app.chat.HelpBot
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.common.mvi.MviReducer
import app.chat.ChatEventMapper
import app.chat.ChatEventRepository
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import app.attachment2.DownloadAttachmentUseCase
import app.event.ChatStateObserver
import app.event.Event
import app.attachment.AttachmentHelper
import app.attachment.LocalizedStrings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import logging.Logger as Logger2
import app.chat3.ChatAttachmentUi
import app.chat3.ChatEventUiMapper.mapToUi
import app.mvi.MviCoroutineConfig
import app.chat2.ChatEvent
import app.chat2.ChatSideEffect
import app.chat2.ChatViewStateUpdate as ChatStatus
import app.chat2.ChatViewState
import app.chat2.attachments
import app.chat2.copy
import app.chat2.isEnded
import app.chat.usecase.ChatValidateEmailUseCase
import usecase.CheckMaxAttachmentsUseCase
import usecase.ClearChatNotificationUseCase
import app.chat.usecase.CreateChatUseCase
import app.chat.usecase.CustomerTypingUseCase
import app.chat.usecase.HelpBotTypingUseCase
import app.chat.usecase.InitChatUseCase
import app.chat.usecase.RemoveChatDataUseCase
import app.chat.usecase.SaveLineItemUseCase
import app.chat.usecase.SendAttachmentUseCase
import app.chat.usecase.SendChatMessageUseCase
import app.chat.usecase.UserEndsChatUseCase

/**
 * Dependencies are held for the reducer's whole life. coroutineConfig is passed to MviReducer and
 * also supplies the background dispatcher.
 */
internal class ChatReducer(
    coroutineConfig: MviCoroutineConfig,
    private val chatState: ChatState,
    private val beaconDatastore: BeaconDatastore,
    private val helpBot: HelpBot,
    private val chatEventRepository: ChatEventRepository,
    private val mapper: ChatEventMapper,
    private val chatEventSynchronizerService: ChatEventSynchronizerService,
    private val createChatUseCase: CreateChatUseCase,
    private val initChatUseCase: InitChatUseCase,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val sendAttachmentUseCase: SendAttachmentUseCase,
    private val removeChatDataUseCase: RemoveChatDataUseCase,
    private val userEndsChatUseCase: UserEndsChatUseCase,
    private val customerTypingUseCase: CustomerTypingUseCase,
    private val helpBotTypingUseCase: HelpBotTypingUseCase,
    private val chatValidateEmailUseCase: ChatValidateEmailUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    private val attachmentHelper: AttachmentHelper,
    private val downloadAttachmentUseCase: DownloadAttachmentUseCase,
    private val checkMaxAttachmentsUseCase: CheckMaxAttachmentsUseCase,
    private val clearChatNotificationUseCase: ClearChatNotificationUseCase,
    private val saveLineItemUseCase: SaveLineItemUseCase,
    private val stringResolver: LocalizedStrings
) : MviReducer<ChatEvent, ChatViewState, ChatSideEffect>(coroutineConfig) {

    /**
     * Main dispatcher used to post state and side effects after background work; ExceptionHandler
     * uses it too.
     */
    private val mainContext = Dispatchers.Main
    /**
     * Background dispatcher for every task launched here, taken from the injected config rather
     * than fixed.
     */
    private val ioContext = coroutineConfig.dispatcherProvider.dispatcher
    /**
     * Handles uncaught failures from coroutines launched on scope and turns them into
     * handleFatalError on the main dispatcher.
     */
    private val exceptionHandler2 = ExceptionHandler(this)
    /**
     * Launches on GlobalScope are not cancelled with any lifecycle, so started sends, uploads and
     * removals run to completion or failure even after the screen goes away.
     */
    private val scope = GlobalScope + exceptionHandler2

    /**
     * EMPTY is both the starting state and the marker of an untouched screen. handleInitAction and
     * notifyChatEnded compare currentState against it.
     */
    override fun getState(): ChatViewState = ChatViewState.EMPTY
    override val stateKey: String = "ChatReducer"

    /**
     * Each list emitted from the repository is fed back through reduce as ChatEventsReceived, so
     * store changes follow the same path as view actions.
     */
    private val chatEventObserver = Observer<List<ChatEventDao.EventFull>> { list ->
        reduce(ChatEvent.ChatEventsReceived(list), currentState)
    }

    // ChatState updates
    private val liveChatState = Transformations.map(chatState.updates.distinctUntilChanged()) { Event(it) }

    /**
     * distinctUntilChanged upstream drops an update equal to the previous one, so this observer
     * only routes changed updates into reduce.
     */
    private val chatStateObserver = ChatStateObserver<ChatState.Update> { update ->
        reduce(ChatEvent.ChatStateUpdateReceived(update), currentState)
    }

    /**
     * Dispatches each action to one handler; the handlers read currentState. EndChat always passes
     * fromBack as false, while ExitChatClick forwards its own flag.
     */
    override fun reduce(action: ChatEvent, previousState: ChatViewState) {
        Logger2.log("ChatViewAction: " + action.javaClass.simpleName)
        when (action) {
            is ChatEvent.OnCreate -> handleInitAction(action)
            is ChatEvent.ChatStateUpdateReceived -> handleChatStateUpdate(action.update)
            is ChatEvent.ChatEventsReceived -> handleEventsUpdate(action.events)
            is ChatEvent.SendMessage -> handleMessageInput(action.message)
            is ChatEvent.SaveEmail -> handleNewEmail(action.email)
            is ChatEvent.SelectAttachment -> handleSelectAttachment()
            is ChatEvent.OpenAttachment -> openAttachment(action.attachment)
            is ChatEvent.SendSelectedAttachment -> handleSelectedAttachment(action.fileUri)
            is ChatEvent.ResendFailedAttachment -> resendFailedAttachment(action.id)
            is ChatEvent.ResendFailedMessage -> resendFailedMessage(action.id)
            is ChatEvent.UserTyping -> userIsTyping()
            is ChatEvent.UserStoppedTyping -> userStoppedTyping()
            is ChatEvent.EndChat -> handleEndChatRequest(false)
            is ChatEvent.BeaconClosed -> sendBeaconClosedEvent()
            is ChatEvent.ExitChatClick -> handleBackPressed(action.fromBack)
            is ChatEvent.Dismiss -> handleDismiss()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        // Both observers are bound to owner, so store and chat-state changes reach reduce only
        // while that lifecycle is active.
        chatEventRepository.observeEventsWithAuthor().observe(owner, chatEventObserver)
        liveChatState.observe(owner, chatStateObserver)

        // A chat that is already active when the screen resumes needs the synchronizer at once; a
        // newly created chat gets it from the OnRemote update instead.
        if (chatState.hasActiveChat()) {
            // Listen for chat events while a chat is active
            chatEventSynchronizerService.start()
        }
        // Runs on each resume, whether or not a chat is active.
        clearChatNotificationUseCase.clearNotification()
    }

    private fun handleInitAction(action: ChatEvent.OnCreate) {
        // A chat already known to have ended navigates away instead of loading anything.
        if (action.chatEnded) {
            handleEvent(ChatSideEffect.Navigate.instance)
        } else {
            // Init runs only from the EMPTY state, so an OnCreate arriving after any other state
            // has been posted does not repeat loading.
            if (currentState == getState()) {
                initChat()
            }
        }
    }

    private fun handleDismiss() {
        // Data removal runs in the background while ENDED is posted at once; the existing
        // endedReason is kept.
        removeChatData()
        postState(currentState.copy(status = ChatStatus.ENDED))
    }

    private fun handleNewEmail(newEmail: String) {
        // Validation runs on IO. A valid address starts chat creation with emailProvided set and
        // no subject message; an invalid one only adds a help bot message.
        scope.launch(ioContext) {
            when (chatValidateEmailUseCase.validateEmail(newEmail)) {
                ChatValidateEmailUseCase.ValidationResult.Valid -> createChat(emailProvided = true)
                ChatValidateEmailUseCase.ValidationResult.Invalid -> helpBot.showInvalidEmailMessage()
            }
        }
    }

    private fun removeChatData() {
        scope.launch(ioContext) {
            removeChatDataUseCase.execute()
        }
    }

    private fun sendBeaconClosedEvent() {
        // Sent only for an active chat. Any failure is logged at debug level and dropped, so
        // closing the screen never leads to handleFatalError.
        scope.launch(ioContext) {
            if (chatState.hasActiveChat()) {
                try {
                    chatEventRepository.sendBeaconClosed()
                } catch (e: Throwable) {
                    Logger2.debug("Ignoring error sending beacon close event: ${e.message}")
                }
            }
        }
    }

    private fun handleMessageInput(messageText: String) {
        // Example: with no active chat and no creation in progress, the first text becomes the
        // subject through createChat. If a chat is active or creation is already running, the text
        // goes through sendMessage.
        if (!chatState.hasActiveChat() && !currentState.isCreatingChat) {
            createChat(messageText)
        } else {
            sendMessage(messageText)
        }
    }

    private fun initChat() {
        // Both init calls run in order inside one coroutine while the help bot shows typing. The
        // second result is processed after the first and can overwrite its state; an exception
        // from either goes to the scope's handler.
        scope.launch(ioContext) {
            helpBotTypingUseCase.updateTypingState(true)
            processInitChatResult(initChatUseCase.execute(true))
            processInitChatResult(initChatUseCase.execute(false))
            helpBotTypingUseCase.updateTypingState(false)
        }
    }

    private suspend fun processInitChatResult(
        initChatResult: InitChatUseCase.InitChatResult
    ) {
        // Called from the IO coroutine, so the switch to main is needed before posting state.
        withContext(mainContext) {
            when (initChatResult) {
                is InitChatUseCase.InitChatResult.Initial -> {
                    // Initial records the agents available before assignment and clears any
                    // earlier endedReason.
                    postState(
                        currentState.copy(
                            status = ChatStatus.AGENTS_LOADED,
                            availableAgents = initChatResult.agents,
                            endedReason = null
                        )
                    )
                }
                is InitChatUseCase.InitChatResult.Started -> {
                    // Started stores the assigned agent and the attachment setting, also clearing
                    // endedReason.
                    postState(
                        currentState.copy(
                            status = ChatStatus.AGENT_ASSIGNED,
                            assignedAgent = initChatResult.assignedAgent,
                            allowAttachments = initChatResult.attachmentsEnabled,
                            endedReason = null
                        )
                    )
                }
                is InitChatUseCase.InitChatResult.Finished -> {
                    // notifyChatEnded ignores this while the state is still EMPTY. Example: a
                    // Finished result from the first init call on a fresh screen therefore changes
                    // nothing.
                    notifyChatEnded(initChatResult.reason)
                }
            }
        }
    }

    private fun createChat(
        message: String? = null,
        emailProvided: Boolean = false
    ) {
        // The message input is cleared before any network work. Inputs stay disabled for the whole
        // creation and are re-enabled on both success and failure.
        scope.launch(ioContext) {
            postEvent(ChatSideEffect.ClearMessageInput.instance, mainContext)
            try {
                postStateSuspend(
                    currentState.copy(
                        status = ChatStatus.CHAT_CREATION_UPDATE,
                        disableInputs = true
                    ),
                    mainContext
                )
                // An optional first message is sent with SUBJECT status before the chat is
                // started.
                message?.let {
                    sendChatMessageUseCase(it, ChatEventStatus.SUBJECT)
                }
                // The typing indicator wraps startChat so the help bot appears busy while the chat
                // is created.
                helpBotTypingUseCase.updateTypingState(true)
                createChatUseCase.startChat(emailProvided)
                helpBotTypingUseCase.updateTypingState(false)
                postStateSuspend(
                    currentState.copy(
                        status = ChatStatus.CHAT_CREATION_UPDATE,
                        disableInputs = false
                    ),
                    mainContext
                )
            } catch (throwable: Throwable) {
                // On failure, inputs are re-enabled on main first. The error handler then receives
                // handleFatalError as the callback it may call to end the chat.
                withContext(mainContext) {
                    postState(
                        currentState.copy(
                            status = ChatStatus.CHAT_CREATION_UPDATE,
                            disableInputs = false
                        )
                    )
                    chatErrorHandler.handleChatCreationError(throwable) {
                        handleFatalError(it)
                    }
                }
                // Typing is cleared only after the error has been handled, back on the IO
                // coroutine.
                helpBotTypingUseCase.updateTypingState(false)
            }
        }
    }

    private fun resendFailedAttachment(clientId: String) {
        // The limit is checked against the attachments already in the state. With MaxReached
        // nothing is uploaded and only the limit side effect is shown.
        scope.launch(ioContext) {
            try {
                val chatReuseAction =
                    when (checkMaxAttachmentsUseCase.check(currentState.attachments)) {
                        CheckMaxAttachmentsUseCase.Result.Allowed -> {
                            chatEventRepository.uploadEventById(clientId)
                            ChatSideEffect.AttachmentUploading.instance
                        }
                        CheckMaxAttachmentsUseCase.Result.MaxReached -> ChatSideEffect.MaxAttachmentsReached.instance
                    }
                // The chosen side effect is posted on main.
                postEvent(chatReuseAction, mainContext)
            } catch (throwable: Throwable) {
                Logger2.error(
                    throwable,
                    "Couldn't send attachment with id: $clientId. Reason: ${throwable.message}"
                )
            } finally {
                // Posted in finally, so the view gets it after success, after the limit case, and
                // after a logged failure.
                postEvent(ChatSideEffect.AttachmentUploadFinished.instance, mainContext)
            }
        }
    }

    private fun resendFailedMessage(clientId: String) {
        // Failures are only logged here and do not reach ExceptionHandler.
        scope.launch(ioContext) {
            try {
                chatEventRepository.uploadEventById(clientId)
            } catch (throwable: Throwable) {
                Logger2.error(
                    throwable,
                    "Couldn't send message with id: $clientId. Reason: ${throwable.message}"
                )
            }
        }
    }

    private fun sendMessage(messageText: String) {
        // The send is launched in the background, while the input is cleared straight away on the
        // calling thread without waiting for the send.
        scope.launch(ioContext) {
            sendChatMessageUseCase(messageText)
        }
        handleEvent(ChatSideEffect.ClearMessageInput.instance)
    }

    private fun handleSelectedAttachment(fileUri: Uri) {
        // Uploading is signalled before validation and copying. Only AttachmentUploadException
        // becomes AttachmentUploadError; any other throwable leaves the coroutine and reaches
        // ExceptionHandler, which ends the chat.
        scope.launch(ioContext) {
            try {
                postEvent(ChatSideEffect.AttachmentUploading.instance, mainContext)
                val attachment = attachmentHelper.validateAndMakeLocalCopy(fileUri)
                // The original uri and file info of the validated local copy are what is sent.
                sendAttachmentUseCase(attachment.getOriginalUriAsUri(), attachment.fileInfo)
                postEvent(ChatSideEffect.AttachmentUploadFinished.instance, mainContext)
            } catch (e: AttachmentUploadException) {
                postEvent(ChatSideEffect.AttachmentUploadError(e), mainContext)
            }
        }
    }

    private fun handleSelectAttachment() {
        // Uses the same limit check as a resend: Allowed asks the view to pick a file, and
        // MaxReached reports the limit instead.
        scope.launch(ioContext) {
            val action =
                when (checkMaxAttachmentsUseCase.check(currentState.attachments)) {
                    CheckMaxAttachmentsUseCase.Result.Allowed -> ChatSideEffect.GetAttachment.instance
                    CheckMaxAttachmentsUseCase.Result.MaxReached -> ChatSideEffect.MaxAttachmentsReached.instance
                }
            postEvent(action, mainContext)
        }
    }

    private fun openAttachment(attachment: ChatAttachmentUi) {
        // The download runs on IO. Success opens the returned local uri and a Failure result shows
        // the download error.
        scope.launch(ioContext) {
            val action = when (val localFile = downloadAttachmentUseCase.execute(attachment)) {
                is DownloadAttachmentUseCase.DownloadResult.AttachmentDownloadSuccess -> ChatSideEffect.OpenLocalFile(localFile.localUri)
                is DownloadAttachmentUseCase.DownloadResult.Failure -> ChatSideEffect.AttachmentDownloadError.instance
            }
            postEvent(action, mainContext)
        }
    }

    private fun userIsTyping() {
        // Typing status is sent in the background with no local error handling, so a failure
        // reaches ExceptionHandler.
        scope.launch(ioContext) {
            customerTypingUseCase.sendTypingStatus(true)
        }
    }

    private fun userStoppedTyping() {
        scope.launch(ioContext) {
            customerTypingUseCase.sendTypingStatus(false)
        }
    }

    private fun handleEndChatRequest(fromBack: Boolean) {
        // With no active chat, local data is removed and ENDED is posted at once with
        // UserClosedChatNotInProgress carrying fromBack.
        if (!chatState.hasActiveChat()) {
            removeChatData()
            postState(
                currentState.copy(
                    status = ChatStatus.ENDED,
                    endedReason = ChatViewState.ChatEndedReason.UserClosedChatNotInProgress(fromBack)
                )
            )
        }
        // Launched in both cases; with an active chat, this method posts no state itself.
        scope.launch(ioContext) {
            userEndsChatUseCase()
        }
    }

    private fun notifyChatEnded(
        reason: ChatState.ChatEndReason
    ) {
        // Example: an Ended update arriving after ENDED has already been posted changes nothing,
        // and neither does one arriving while the state is EMPTY.
        if (currentState == getState() || currentState.isEnded) {
            // Don't override ended state
            return
        }

        // The default reason is built lazily, so settings are read only for reasons that need it.
        // Each flag is true only when the customer has an email and the matching setting is on.
        val defaultEndedReason: () -> ChatViewState.ChatEndedReason.Default = {
            val hasCustomerEmail = beaconDatastore.hasEmail()
            ChatViewState.ChatEndedReason.Default(
                hasCustomerEmail && beaconDatastore.getChatSettings().emailTranscriptEnabled,
                hasCustomerEmail && beaconDatastore.getChatSettings().chatHistoryEnabled
            )
        }
        // endedBy names who ended the chat in the saved line item. It stays null for the two
        // unassigned reasons and the else branch.
        var endedBy: String? = null
        val endedReason: ChatViewState.ChatEndedReason = when (reason) {
            // Endings without an assigned agent get Unknown or Closed, and those never lead to the
            // rating step below.
            ChatState.ChatEndReason.STALE_UNASSIGNED -> ChatViewState.ChatEndedReason.Unknown.instance
            ChatState.ChatEndReason.USER_END_CHAT_UNASSIGNED -> ChatViewState.ChatEndedReason.Closed.instance
            ChatState.ChatEndReason.USER_END_CHAT -> {
                endedBy = stringResolver.endedByUser()
                defaultEndedReason()
            }
            ChatState.ChatEndReason.AGENT_END_CHAT -> {
                // Uses the agent held in the state, which is null if none was assigned.
                endedBy = currentState.assignedAgent?.displayName
                defaultEndedReason()
            }
            else -> defaultEndedReason()
        }

        // The line item is saved first, then the final state is chosen on main.
        scope.launch(ioContext) {
            saveLineItemUseCase.saveLineItem(stringResolver.getChatEnded(endedBy))
            withContext(mainContext) {
                // Rating needs the setting, a Default reason and an agent still in currentState
                // when this runs. Example: AGENT_END_CHAT with ratings on and an agent assigned
                // gives RATE_CHAT and keeps the chat data. STALE_UNASSIGNED gives ENDED with
                // Unknown and removes the data.
                if (beaconDatastore.getChatSettings().ratingsEnabled &&
                    endedReason is ChatViewState.ChatEndedReason.Default &&
                    currentState.assignedAgent != null
                ) {
                    // Offer a rating before the chat is shown as ended
                    postState(
                        currentState.copy(
                            status = ChatStatus.RATE_CHAT,
                            addRating = true,
                            endedReason = endedReason
                        )
                    )
                } else {
                    removeChatData()
                    postState(
                        currentState.copy(
                            status = ChatStatus.ENDED,
                            endedReason = endedReason
                        )
                    )
                }
            }
        }
    }

    private fun handleBackPressed(fromBack: Boolean) {
        // With an active chat, the view is dismissed and the chat goes on. During rating, the view
        // refreshes.
        val action = if (chatState.hasActiveChat()) {
            ChatSideEffect.Dismissed.instance
        } else if (currentState.isRatingChat) {
            ChatSideEffect.Refresh.instance
        } else {
            // Otherwise the exit becomes an end-chat request with fromBack, and no side effect is
            // emitted here.
            handleEndChatRequest(fromBack)
            return
        }
        handleEvent(action)
    }

    private fun handleEventsUpdate(events: List<ChatEventDao.EventFull>) {
        // Empty lists are ignored. Lists are mapped to UI while the chat has not ended or while it
        // is in the rating step, so the ended screen's state is not replaced by later events.
        if (events.isNotEmpty() && (currentState.isRatingChat || !currentState.isEnded)) {
            postState(
                currentState.copy(
                    status = ChatStatus.MESSAGE,
                    messages = mapToUi(events, mapper)
                )
            )
        }
    }

    private fun handleChatStateUpdate(
        chatStateUpdate: ChatState.Update
    ) {
        Logger2.info("ChatStateUpdate: " + chatStateUpdate.javaClass.simpleName)
        // AgentUnassigned posts AWAITING_AGENT when no agent was assigned and AGENT_LEFT when one
        // was, clearing the agent either way. AgentAssigned maps the agent and rereads the
        // attachment setting.
        when (chatStateUpdate) {
            is ChatState.Update.Greeting -> scope.launch(ioContext) {
                helpBot.showGreeting()
            }
            is ChatState.Update.MissingEmail -> scope.launch(ioContext) {
                // The help bot asks for the email before the form is shown with inputs enabled.
                helpBot.askForEmail()
                postStateSuspend(
                    currentState.copy(
                        status = ChatStatus.MISSING_EMAIL,
                        disableInputs = false,
                        addEmailInputForm = true
                    ),
                    mainContext
                )
            }
            is ChatState.Update.OnRemote -> {
                // The created message and ON_REMOTE state are posted from the background, while
                // the synchronizer below starts at once on the calling thread.
                scope.launch(ioContext) {
                    helpBot.showChatCreatedMessage()
                    postStateSuspend(
                        currentState.copy(
                            status = ChatStatus.ON_REMOTE,
                            disableInputs = false,
                            addEmailInputForm = false
                        ),
                        mainContext
                    )
                }
                chatEventSynchronizerService.start()
            }
            is ChatState.Update.AgentUnassigned -> postState(
                currentState.copy(
                    status = if (currentState.assignedAgent == null) ChatStatus.AWAITING_AGENT else ChatStatus.AGENT_LEFT,
                    assignedAgent = null,
                    disableInputs = false,
                    addEmailInputForm = false
                )
            )
            is ChatState.Update.AgentAssigned -> postState(
                currentState.copy(
                    status = ChatStatus.AGENT_ASSIGNED,
                    assignedAgent = mapper.toAuthorUi(chatStateUpdate.agent),
                    allowAttachments = beaconDatastore.getChatSettings().allowAttachments,
                    addEmailInputForm = false
                )
            )
            is ChatState.Update.Ended -> {
                // The synchronizer stops before the ending is processed. Reset only removes data
                // and posts no state.
                chatEventSynchronizerService.stop()
                notifyChatEnded(chatStateUpdate.reason)
            }
            is ChatState.Update.Reset -> removeChatData()
        }
    }

    private fun handleFatalError(throwable: Throwable) {
        // Reached from the chat creation error callback and from ExceptionHandler; in both cases
        // it runs on the main dispatcher.
        Logger2.error(throwable, "ChatReducer unrecoverable exception caught: $throwable")
        postState(
            currentState.copy(
                status = ChatStatus.ENDED,
                endedReason = ChatViewState.ChatEndedReason.UnrecoverableError(throwable)
            )
        )
    }

    /**
     * Installed in scope's context. It holds the reducer so it can reach its main dispatcher and
     * its fatal-error path.
     */
    private class ExceptionHandler(
        private val reducer: ChatReducer
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // The failing launch ran on the IO context; the state is posted on the main thread.
            GlobalScope.launch(reducer.mainContext) { reducer.handleFatalError(exception) }
        }
    }

}
