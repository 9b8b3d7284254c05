package app.config

/**
 * Suspend function that triggers a configuration refresh.
 *
 * @param instance The Configurator instance to refresh
 */
private suspend fun startupRefreshCoroutine(instance: Configurator) {
	// The caller's coroutine context applies, since no dispatcher switch happens here.
	instance.refreshConfig()
}
