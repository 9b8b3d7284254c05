package app.config

/**
 * Coroutine function responsible for processing incoming message tokens.
 * 
 * This function retrieves the singleton Configurator instance and passes
 * the provided message token to it. If the instance is not initialized, the operation
 * is safely ignored.
 * 
 * @param message The message token to be processed
 */
internal suspend fun processMessageTokenCoroutine(message: String) {

	// With no Configurator instance yet, the token is dropped, not kept for later.
	Configurator.getInstance()?.tokenProcessor(message)
}
