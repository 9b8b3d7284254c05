package app.chat.realtime

import app.chat.ChatEventRepository
import app.chat.usecase.RefreshEventsUseCase
import logging.Logger
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable

internal class MessageCountCheckerUseCase(
		private val chatApiClient: ChatApiClient,
		private val eventsRepository: ChatEventRepository,
		private val refreshEventsUseCase: RefreshEventsUseCase
) {

	/**
	 * This function will check if the [ChatApiClient.getMessageEventCount] returns a higher count than what is stored in the DB.
	 * If so, then [refreshEventsUseCase] will be run.
	 */
	@Throws(ChatApiThrowable::class)
	suspend operator fun invoke() {
		val countAPI = chatApiClient.getMessageEventCount()

		// The local count covers only sent or received messages not from the helpbot.
		val countDB = eventsRepository.countSendOrReceivedMessagesNotFromHelpbot()

		// A zero API count never refreshes. For example, API 5 and DB 3 refresh; API 3 and DB 5 do
		// not.
		if (countAPI > 0 && countAPI > countDB) {
			Logger.info("Event refreshing as CountAPI: $countAPI is more than CountDB: $countDB")
			refreshEventsUseCase.execute()
		} else {
			Logger.info("Event refresh not needed. CountAPI: $countAPI CountDB: $countDB")
		}

	}

}
