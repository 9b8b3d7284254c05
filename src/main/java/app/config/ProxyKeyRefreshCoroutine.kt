package app.config

/**
 * Suspending function that triggers a refresh of proxy keys.
 * 
 * Only the third option of the refresh is set explicitly; all others keep
 * their defaults.
 * 
 * @param manager The Configurator instance responsible for managing application settings
 */
internal suspend fun proxyKeyRefreshCoroutine(manager: Configurator) {

	// The named argument keeps this call correct if refreshProxyKeys reorders its parameters.
	manager.refreshConfig(isRefresh = true)
}
