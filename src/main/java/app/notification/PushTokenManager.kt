/*
 * Push registration for the device: a check and two suspending updates.
 */
package app.notification

interface PushTokenManager {
    fun isRegistered(): Boolean

    suspend fun refreshRegistration()

    suspend fun setToken(token: String)
}
