package config

import beacon.data.BeaconApi
import beacon.data.CacheMode
import com.melvinia.beacon.internal.core.model.BeaconConfigApi

/** Loads the beacon's config from the support API (the stored one when it can't be reached). */
class GetConfigUseCase(private val api: BeaconApi) {

    sealed class ConfigResult {
        data class Success(val config: BeaconConfigApi) : ConfigResult()
        data class Failure(private val error: Throwable) : ConfigResult() {
            fun exception(): Throwable = error
        }
    }

    suspend fun getConfig(): ConfigResult = try {
        ConfigResult.Success(api.getBeaconConfig(CacheMode.DEFAULT))
    } catch (e: Exception) {
        ConfigResult.Failure(e)
    }
}
