/*
 * Loads previous conversation messages and sets the login email, turning each MessageAction into a
 * sequence of MessageOutcome view states. Every action runs through executeUseCase as a
 * GlobalScope coroutine in ioContext. A loading outcome is posted first, then the use case's
 * result. An Exception thrown in the block is mapped to an error outcome, while other throwables
 * that escape reach CoroutineErrorHandler, which logs them and posts MessageOutcome.Error.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import app.beacon.messages.ShowPreviousMessagesUseCase
import app.conversation.usecase.SetEmailForConversationsUseCase
import app.state.LoginAction
import app.state.PageAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import mvi.Action as MessageAction
import mvi.MessageOutcome
import mvi.MessageOutcome.Error
import mvi.MessageOutcome.Loading
import mvi.MessageOutcome.LoadingMore
import mvi.MessageOutcome.ShowMoreError
import timber.log.Timber
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

internal class ConversationsReducer internal constructor(
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase,
    private val setEmailForConversationsUseCase: SetEmailForConversationsUseCase,
    uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    private val exceptionHandler: CoroutineExceptionHandler = CoroutineErrorHandler()

    /**
     * Launched coroutines have no parent job; failures not caught inside executeUseCase go to
     * exceptionHandler.
     */
    private val scope = GlobalScope + exceptionHandler

    override fun reduce(action: MessageAction, previousState: MessageOutcome) {
        // Any other action type is ignored, and previousState is never read.
        when (action) {
            is PageAction.Refresh -> showPreviousMessages()
            is PageAction.PageChanged -> showMorePreviousMessages(action.page)
            is LoginAction.SetLogin -> setLogin(action.login)
        }
    }

    /**
     * Paging posts LoadingMore instead of Loading, and its failures map to ShowMoreError rather
     * than Error.
     */
    private fun showMorePreviousMessages(page: Int) = executeUseCase(
        {
            updateViewState(LoadingMore)
            updateViewState(
                showPreviousMessagesUseCase.loadPreviousMessages(page)
            )
        },
        { ex -> updateViewState(ShowMoreError(ex)) }
    )

    private fun executeUseCase(
        block: suspend () -> Unit,
        onError: (ex: Exception) -> Unit
    ) {
        scope.launch(ioContext) {
            try {
                block()
            } catch (ex: Exception) {
                onError(ex)
            }
        }
    }

    private fun setLogin(login: String) {
        executeUseCase({
            updateViewState(Loading)
            updateViewState(setEmailForConversationsUseCase.setEmailForConversations(login))
        },
            { ex -> updateViewState(Error(ex)) }
        )
    }

    private fun showPreviousMessages() = executeUseCase({
        updateViewState(Loading)
        updateViewState(showPreviousMessagesUseCase.loadPreviousMessages())
    }, { ex -> updateViewState(Error(ex)) })

    private inner class CoroutineErrorHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        // Receives failures not handled inside executeUseCase, such as Errors, logs them with
        // Timber and posts an Error outcome.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            updateViewState(MessageOutcome.Error(exception))
        }
    }
}
