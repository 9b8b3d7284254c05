package app.config

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * A network callback implementation that handles network availability events.
 * When the network becomes available, it notifies the Configurator.
 */
class NetworkAvailabilityCallback : ConnectivityManager.NetworkCallback() {

	/**
	 * Called when network connectivity becomes available.
	 * Delegates to the superclass implementation and then notifies Configurator.
	 *
	 * @param network The Network object representing the now available network connection
	 */
	override fun onAvailable(network: Network) {
		super.onAvailable(network)
		// Can fire once per network that becomes available, so this notification may repeat
		// without any connectivity loss in between.
		Configurator.resetSession()
	}

	/**
	 * Called when the capabilities of a network have changed.
	 * Delegates to the superclass implementation.
	 *
	 * @param network The Network whose capabilities have changed
	 * @param networkCapabilities The new set of NetworkCapabilities for the network
	 */
	override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
		// Capability changes never notify Configurator; only onAvailable does.
		super.onCapabilitiesChanged(network, networkCapabilities)
	}
}
