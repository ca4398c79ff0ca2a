/*
 * Adds server-list and settings fetching on top of the stored app and tunneling preferences. Each
 * suspend method runs its work through runIfSdkAvailable, and each Async variant launches that
 * method with async on the shared coroutineScope inherited from VpnApiController, returning a
 * Deferred the caller must await.
 */
package io.galmefen.easyvpn.bases

import android.content.Context
import androidx.annotation.Keep
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.api.models.ServerSummary
import io.galmefen.easyvpn.serverApi
import io.galmefen.easyvpn.runIfSdkAvailable
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

@Keep
abstract class ApiController : VpnApiController() {

    fun getServerListAsync(): Deferred<List<ServerSummary>> {
        return coroutineScope.async {
            getServerList()
        }
    }

    suspend fun getServerList(): List<ServerSummary> {
        return runIfSdkAvailable {
            // A failed request yields an empty list
            runCatching { serverApi.getServers() }.getOrNull() ?: emptyList()
        }
    }

    fun reloadSettingsAsync(context: Context): Deferred<SdkSettings> {
        return coroutineScope.async {
            reloadSettings(context)
        }
    }

    suspend fun reloadSettings(context: Context): SdkSettings {
        return runIfSdkAvailable {
            // requireNotNull throws when getSettings yields null, so the Deferred from
            // reloadSettingsAsync completes with that exception instead of holding null.
            requireNotNull(EasyVPN.PRODUCT.getSettings(context))
        }
    }

}
