/*
 * Turns conversation actions into view states and one-off view events for a single conversation
 * screen. reduce dispatches each action, and loading work runs in coroutines on a
 * GlobalScope-based scope: use-case calls switch to ioContext and the resulting states are
 * published from uiContext. showConversation stores conversationId once its coroutine starts, and
 * markThreadAsRead and onResume read it later, so ShowConversation has to come first. Fetched
 * threads are sorted newest first, chat transcripts are expanded into one item per event, and
 * buildItems chooses between a paged layout and a flat list, posting EnablePaging or DisablePaging
 * as it goes.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import androidx.lifecycle.LifecycleOwner
import app.attachment2.DownloadThreadAttachmentUseCase
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationType
import com.melvinia.beacon.internal.domain.model.Page
import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.domain.model.TranscriptEvent
import com.melvinia.beacon.internal.ui.extensions.formatForConversationTitle
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import app.attachment.ExternalLinkHandler
import timber.log.Timber
import mvi.Action as MessageAction
import mvi.MessageOutcome
import mvi.MessageOutcome.Error
import mvi.MessageOutcome.Idle
import mvi.MessageOutcome.Loading
import mvi.MessageOutcome.LoadingMore
import mvi.MessageOutcome.ThreadsError
import state.ConversationAction.ArticleLink
import state.ConversationAction.Dismiss
import state.ConversationAction.DownloadAttachment
import state.ConversationAction.LoadMore
import state.ConversationAction.MarkAsRead
import state.ConversationAction.ShowConversation
import state.ConversationState.Conversation
import state.ConversationState.ConversationError
import state.ConversationState.MoreThreads
import threads.ConversationEvent.DisablePaging
import threads.ConversationEvent.DownloadCompleted
import threads.ConversationEvent.DownloadFailed
import threads.ConversationEvent.DownloadStarted
import threads.ConversationEvent.EnablePaging
import threads.ConversationEvent.OpenArticle
import threads.ConversationItem
import threads.ConversationItem.ShowMore as ThreadGroup
import threads.ConversationItem.Message as ThreadItem
import ui.Author
import ui.ConversationUi
import ui.ThreadUi
import app.conversation.usecase.ConversationNotifier
import app.conversation.usecase.ConversationResult
import usecase.GetConversationThreadsUseCase
import usecase.GetConversationUseCase
import app.conversation.usecase.MarkConversationThreadAsReadUseCase
import app.conversation.usecase.ThreadsResult

internal class ConversationReducer(
    private val getConversationUseCase: GetConversationUseCase,
    private val getConversationThreadsUseCase: GetConversationThreadsUseCase,
    private val markConversationThreadAsReadUseCase: MarkConversationThreadAsReadUseCase,
    private val downloadThreadAttachmentUseCase: DownloadThreadAttachmentUseCase,
    private val clearConversationNotificationUseCase: ConversationNotifier,
    private val externalLinkHandler: ExternalLinkHandler,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO,
) : BaseBeaconViewStateReducer() {

    /**
     * The handler is registered under the CoroutineExceptionHandler key, so an uncaught failure in
     * any coroutine launched from scope is logged and turned into an Error view state.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler, this)
    private val scope = GlobalScope + exceptionHandler
    /**
     * Set only inside showConversation's coroutine. onResume checks whether it is initialized, but
     * markThreadAsRead reads it directly, so a MarkAsRead before any ShowConversation throws
     * inside its coroutine and ends in the Error state.
     */
    lateinit var conversationId: String

    override fun onResume(owner: LifecycleOwner) {
        // onResume can run before any ShowConversation action has been handled, and reading the
        // lateinit property then would throw.
        if (::conversationId.isInitialized) {
            clearConversationNotificationUseCase.notifyConversation(conversationId)
        }
    }

    override fun reduce(
        action: MessageAction,
        previousState: MessageOutcome
    ) {
        when (action) {
            is ShowConversation -> showConversation(action.id)
            is LoadMore -> loadMoreConversationThreads(action.id, action.page)
            is MarkAsRead -> markThreadAsRead(action.id)
            is Dismiss -> sendEvent(DisablePaging)
            is DownloadAttachment -> downloadThreadAttachment(
                action.id, action.attachment
            )
            is ArticleLink -> handleArticleLink(
                action.url, action.linkedArticleUrls
            )
            else -> {
                // Any action without its own branch resets the view to Idle.
                updateViewState(Idle)
            }
        }
    }

    private fun markThreadAsRead(id: String) {
        scope.launch(ioContext) {
            markConversationThreadAsReadUseCase.markThreadAsRead(
                conversationId, id
            )
        }
    }

    private fun loadMoreConversationThreads(
        id: String,
        page: Int
    ) {
        // LoadingMore is published before the fetch starts. Any result other than Success is
        // treated as ThreadsResult.Error and becomes ThreadsError.
        scope.launch(uiContext) {
            updateViewState(LoadingMore)
            val newState = withContext(ioContext) {
                // buildItems is called here without a first thread, so it takes the flat branch
                // and posts DisablePaging every time a further page loads.
                when (val result = getConversationThreadsUseCase.getConversationThreads(id, page)) {
                    is ThreadsResult.Success -> MoreThreads(
                        buildItems(mapThreadItems(result.threads.items)),
                        result.hasMore
                    )
                    else -> ThreadsError((result as ThreadsResult.Error).throwable)
                }
            }
            updateViewState(newState)
        }
    }

    private fun downloadThreadAttachment(
        id: String,
        attachment: BeaconAttachment
    ) {
        // DownloadStarted is posted synchronously, before the coroutine is launched, so it always
        // comes before the completion or failure event.
        postViewEvent(DownloadStarted(attachment.filename))
        scope.launch(ioContext) {
            try {
                val file = downloadThreadAttachmentUseCase.downloadThreadAttachment(id, attachment)
                postViewEvent(DownloadCompleted(file))
            } catch (t: Throwable) {
                postViewEvent(DownloadFailed(attachment.filename))
            }
        }
    }

    private fun handleArticleLink(
        url: String,
        linkedArticleUrls: Map<String, String>
    ) {
        // A URL found in the map opens the mapped article inside the app; any other URL is passed
        // to externalLinkHandler.
        val articleId = linkedArticleUrls[url]
        if (articleId != null) postViewEvent(OpenArticle(articleId))
        else externalLinkHandler.open(url)
    }

    private fun showConversation(id: String) {
        scope.launch(uiContext) {
            // The id is stored before anything else in the coroutine, so the notification call and
            // later markThreadAsRead calls use the conversation being shown.
            conversationId = id
            clearConversationNotificationUseCase.notifyConversation(conversationId)
            updateViewState(Loading)

            val newState = withContext(ioContext) {
                when (val result = getConversationUseCase.getConversation(id)) {
                    is ConversationResult.Success -> Conversation(result.conversation.toViewState(result.hasDraft))
                    else -> ConversationError((result as ConversationResult.Error).throwable)
                }
            }
            // If mapping throws on the IO context, this line is never reached and exceptionHandler
            // publishes Error instead.
            updateViewState(newState)
        }
    }

    private fun ConversationApi.toViewState(hasDraft: Boolean): ConversationUi {
        val threads = mapThreadItems(threads)
        val conversationInfo =
            ThreadInfo(id, firstThread.createdAt.formatForConversationTitle())
        // Compares the server-side threadCount with the number of threads loaded so far.
        val hasMoreThreads = Page.Utils.hasMorePages(threadCount, this.threads.size)
        // A null or blank subject falls back to the first thread's formatted creation date, the
        // same text used in conversationInfo.
        val title =
            if (subject == null || subject.isBlank()) firstThread.createdAt.formatForConversationTitle() else subject
        return ConversationUi(
            title,
            conversationInfo,
            buildItems(threads, firstThread, threadCount),
            hasDraft,
            hasMoreThreads,
            linkedArticleIds
        )
    }

    private fun mapThreadItems(items: List<ConversationThread>): List<ThreadUi> {
        val list = mutableListOf<ThreadUi>()
        // Threads are sorted newest first before mapping. A MESSAGE becomes one item, and a CHAT
        // becomes one item per transcript event, each carrying the chat thread's id, so several
        // items can share one id. A CHAT with a null transcript, or any other type, adds nothing.
        items.sortedWith(ConversationThreadComparator())
            .forEach { conversationThread ->
                when (conversationThread.type) {
                    ConversationType.MESSAGE ->
                        list.add(conversationThread.toThreadItem())
                    ConversationType.CHAT ->
                        conversationThread.transcript?.apply {
                            val agents = agents
                            events.sortedWith(TranscriptEventComparator())
                                .forEach { event ->
                                    list.add(
                                        event.toTranscriptItem(
                                            conversationThread.id,
                                            agents
                                        )
                                    )
                                }
                        }
                    else -> {
                        // ignore
                    }
                }
            }
        if (list.isNotEmpty()) {
            // After sorting, only the newest entry is rebuilt with true as the seventh ThreadUi
            // argument; every other entry keeps the constructor's default for that argument.
            list[0] = list[0].let { ThreadUi(it.id, it.body, it.author, it.createdAt, it.attachments, it.customerViewed, true) }
        }
        return list
    }

    // With a known first thread and 20 or more threads, only the newest five stay visible;
    // the rest are grouped and the first thread is appended at the end.
    private fun buildItems(
        items: List<ThreadUi>,
        firstThread: ConversationThreadPreviewApi? = null,
        threadCount: Int = 0
    ): List<ConversationItem> {
        // Taking the larger value lets the server's count trigger paging even when few items are
        // loaded. For example, 8 items with threadCount 25 gives 25, so items 0 to 4 are shown,
        // items 5 to 7 are grouped, and the first-thread preview is appended.
        val itemCount = max(items.size, threadCount)
        return if (firstThread != null && itemCount >= 20) {
            postViewEvent(EnablePaging)
            val list = mutableListOf<ConversationItem>()
            val group = mutableListOf<ThreadItem>()
            // The first five entries come from the newest-first order that mapThreadItems
            // produces.
            items.map { ThreadItem(it) }.forEachIndexed { i, e ->
                if (i < 5) list.add(e) else group.add(e)
            }
            list.add(ThreadGroup(group))
            list.add(ThreadItem(firstThread.toPreviewItem()))
            list
        } else {
            postViewEvent(DisablePaging)
            items.map { ThreadItem(it) }
        }
    }

    private fun ConversationThread.toThreadItem(): ThreadUi {
        val author = when {
            // A null creator is shown as the bot, a creator marked isSelf as the agent, and any
            // other creator as Author.Customer with that creator's initials, name and image.
            createdBy == null -> Author.Bot.instance
            createdBy.isSelf -> Author.Agent.instance
            else -> Author.Customer(
                createdBy.initials,
                createdBy.name,
                createdBy.image
            )
        }

        // For agent-authored threads the sixth argument is always true; other authors keep the
        // thread's customerViewed value.
        return ThreadUi(
            id,
            body,
            author,
            createdAt,
            attachments,
            if (author != Author.Agent.instance) customerViewed else true
        )
    }

    private fun ConversationThreadPreviewApi.toPreviewItem(): ThreadUi {
        val author = when {
            createdBy == null -> Author.Bot.instance
            createdBy.isSelf -> Author.Agent.instance
            else -> Author.Customer(
                createdBy.initials,
                createdBy.name,
                createdBy.image
            )
        }

        // A null id becomes an empty string. The preview text stands in as the body, with no
        // attachments and true as the sixth argument.
        return ThreadUi(
            id ?: "",
            preview,
            author,
            createdAt,
            emptyList(),
            true
        )
    }

    private fun TranscriptEvent.toTranscriptItem(
        threadId: String,
        agents: List<BeaconAgent>
    ): ThreadUi {
        // An event not marked isSelf is looked up in the transcript's agents by author id and
        // shown as Author.Customer with that agent's details. If no agent matches, the non-null
        // assertion throws, and inside the loading coroutines that ends in the Error state.
        val author = if (!author.isSelf) {
            val agent = agents.find {
                it.id == author.id
            }!!
            Author.Customer(agent.initials, agent.name, agent.image)
        } else {
            Author.Agent.instance
        }
        // Every event uses the id of its parent chat thread rather than an id of its own.
        return ThreadUi(
            threadId,
            body,
            author,
            createdAt,
            attachments,
            true
        )
    }

    /**
     * Orders transcript events by createdAt in descending order, so the newest event comes first.
     */
    private class TranscriptEventComparator : Comparator<TranscriptEvent> {
        override fun compare(lhs: TranscriptEvent, rhs: TranscriptEvent): Int {
            return compareValues(rhs.createdAt, lhs.createdAt)
        }
    }

    /**
     * Orders threads by createdAt in descending order, so the newest thread is mapped first and
     * lands at index 0 of mapThreadItems' result.
     */
    private class ConversationThreadComparator : Comparator<ConversationThread> {
        override fun compare(lhs: ConversationThread, rhs: ConversationThread): Int {
            return compareValues(rhs.createdAt, lhs.createdAt)
        }
    }

    /**
     * The key passed in is CoroutineExceptionHandler's companion key, which is how the coroutine
     * machinery finds this element in the scope's context.
     */
    private class ExceptionHandler constructor(
        key: CoroutineContext.Key<*>,
        private val reducer: ConversationReducer
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            Timber.e(exception, "CoroutineExceptionHandler Caught $exception")
            // Whatever the failing action was, the screen moves to the generic Error state
            // carrying the exception.
            reducer.updateViewState(Error(exception))
        }
    }
}
