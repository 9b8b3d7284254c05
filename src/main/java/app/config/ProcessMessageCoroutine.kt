package app.config

/**
 * Suspend function that processes a message asynchronously within a coroutine scope.
 *
 * This function delegates the message to the Configurator singleton instance,
 * if one exists.
 *
 * @param message The string message content to be processed
 */
internal suspend fun processMessageCoroutine(message: String) {

	// Retrieve the Configurator singleton instance
	Configurator.getInstance()?.processMessage(message)
}
