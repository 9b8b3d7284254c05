package app.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * Where the live chat stands (greeting, waiting for an email, created, agent assigned, ended) and
 * the updates the chat screen reacts to. A chat is in progress while ChatDatastore holds its id
 * and it has not ended.
 */
internal class ChatState(private val chatDatastore: ChatDatastore) {

    enum class ChatEndReason {
        AGENT_END_CHAT, STALE_UNASSIGNED, STALE_USER_ACTIVITY, USER_END_CHAT, USER_END_CHAT_UNASSIGNED
    }

    sealed class Update {
        object Greeting : Update()
        object MissingEmail : Update()
        object OnRemote : Update()
        object AgentUnassigned : Update()
        data class AgentAssigned(val agent: UserApi) : Update()
        data class Ended(val reason: ChatEndReason) : Update()
        object Reset : Update()
    }

    private val mutableUpdates = MutableLiveData<Update>()
    val updates: LiveData<Update> = mutableUpdates

    private var agent: UserApi? = null
    private var endReason: ChatEndReason? = null
    private var ended = false

    private fun post(update: Update) = mutableUpdates.postValue(update)

    fun isChatInProgress(): Boolean = chatDatastore.chatId.isNotEmpty() && !ended

    fun hasActiveChat(): Boolean = isChatInProgress()

    /** Active: in progress with an agent taking part. */
    fun isChatActive(): Boolean = isChatInProgress() && hasAssignedAgent()

    fun hasAssignedAgent(): Boolean = agent != null

    fun isAssignedAgent(): Boolean = hasAssignedAgent()

    fun askForEmail() = post(Update.MissingEmail)

    /** The chat now stands at the server. */
    fun markCreated() {
        ended = false
        endReason = null
    }

    /** Creation is over, with the messages that waited for it sent. */
    fun finish() = post(Update.OnRemote)

    fun setUser(user: UserApi) {
        agent = user
        post(Update.AgentAssigned(user))
    }

    fun setEndReason(reason: ChatEndReason) {
        endReason = reason
    }

    /** With no reason given, the one set before (by the customer ending it) or the agent's. */
    fun endChat(reason: ChatEndReason? = null) {
        ended = true
        post(Update.Ended(reason ?: endReason ?: ChatEndReason.AGENT_END_CHAT))
    }

    /** Back to no agent: waiting for the next one while the chat goes on, else a new greeting. */
    fun reset() {
        agent = null
        endReason = null
        post(if (isChatInProgress()) Update.AgentUnassigned else Update.Greeting)
    }

    /** Forgets the chat altogether (its session is no longer valid). */
    fun clear() {
        agent = null
        endReason = null
        ended = false
        chatDatastore.clear()
        post(Update.Reset)
    }
}
