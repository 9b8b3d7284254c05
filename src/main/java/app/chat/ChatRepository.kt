/*
 * Keeps one current chat in a local database, keyed by the chat id held in the datastore, and
 * fetches it from the remote client on demand. Downloads go through persistChat, which records the
 * id, saves the customer and any agent through the user repository, maps the envelope and inserts
 * it. Reads look up the cached envelope by the stored id and resolve users from its ids, falling
 * back to placeholder customers when nothing is cached.
 */
package app.chat

import beacon.data.CacheMode
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class ChatRepository(private val apiClient: ChatApiClient,
							  private val datastore: ChatDatastore,
							  private val dao: ChatEnvelopeDAO,
							  private val userRepository: UserRepository,
							  private val mapper: ChatEventMapper) {

	/**
	 * Warning: returns null if there is no cached chat
	 */
	fun loadChat(chatId: String): ChatEnvelopeDB? {
		return dao.loadChatDB(chatId)
	}

	suspend fun persistChat(api: ChatEnvelopeApi): ChatEnvelopeDB {
		// The id is stored first so that later reads through getChatId find the envelope inserted
		// below.
		datastore.setChatId(api.id)
		userRepository.saveUser(api.customer)
		api.agent?.let { userRepository.saveUser(it) }

		val chatDb = mapper.map(api)

		dao.insert(chatDb)
		return chatDb
	}

	/**
	 * Saves the given agent and sets it as the assigned agent of the current chat.
	 * Does nothing if the agent has no id.
	 */
	suspend fun updateAssignedAgent(api: UserApi) {
		val agentId = api.id ?: return
		userRepository.saveUser(api)
		val chatId = datastore.getChatId()
		dao.updateAgent(agentId.toLong(), chatId)
	}

	@Throws(ChatApiThrowable::class)
	suspend fun getChat(mode: CacheMode): ChatEnvelopeDB? {
		// Any mode other than CACHE downloads; a CACHE read returns null when nothing is stored
		// for the id.
		return if (mode == CacheMode.CACHE) {
			val chatId = datastore.getChatId()
			loadChat(chatId)
		} else {
			downloadChatAndCache()
		}
	}

	@Throws(ChatApiThrowable::class)
	suspend fun downloadChatAndCache(): ChatEnvelopeDB {
		val chatId = datastore.getChatId()
		// If this throws, persistChat is never reached, so neither the stored id nor the cache
		// changes.
		val chatEnvelopeApi = apiClient.getChat(chatId)
		return persistChat(chatEnvelopeApi)
	}

	suspend fun getAssignedAgent(): UserDB? {
		val chatEnvelopeDB = loadChat(datastore.getChatId()) ?: return null
		val agentId = chatEnvelopeDB.agentId ?: return null
		return userRepository.getUser(agentId)
	}

	suspend fun getCustomer(): UserDB {
		val chatEnvelopeDB = loadChat(datastore.getChatId()) ?: return DefaultUsers.PLACEHOLDER_CUSTOMER_DB
		return userRepository.getUser(chatEnvelopeDB.customerId)
	}

	suspend fun getCustomerAsUserApi(): UserApi {
		val customer = getCustomer()
		val api = mapper.toUserApi(customer, false)
		// A null mapping falls back to the placeholder customer.
		return api ?: DefaultUsers.PLACEHOLDER_CUSTOMER_API
	}
}
