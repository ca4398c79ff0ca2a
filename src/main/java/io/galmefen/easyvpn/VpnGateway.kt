/*
 * Sends connect and disconnect intents to VpnGatewayService and keeps LiveData for the connection
 * state and the server address. Connect sends whatever settings were last set, or null if none
 * were.
 */
package io.galmefen.easyvpn

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import io.galmefen.core.extensions.applicationContext
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.models.VpnClientState
import io.galmefen.easyvpn.services.VpnGatewayService

/**
 * Starts and stops VpnGatewayService and holds what it reports.
 */
@Keep
object VpnGateway {
    /**
     * Starts as Disconnected, so isDisconnected holds before any service runs.
     */
    @JvmStatic
    val state = MutableLiveData<VpnClientState>(VpnClientState.Disconnected())

    val isDisconnected: Boolean
        get() = state.value is VpnClientState.Disconnected

    /**
     * The host of the server the tunnel runs through; null while no tunnel runs.
     */
    @JvmStatic
    val ipAddress = MutableLiveData<String?>(null)

    private var connectionSettings: ConnectionSettings? = null

    fun setConnectionSettings(settings: ConnectionSettings) {
        connectionSettings = settings
    }

    /**
     * True when the service start was accepted.
     */
    fun connect(context: Context): Boolean {
        val intent = getIntent(context, VpnGatewayService.ACTION_CONNECT)
            .putExtra(VpnGatewayService.EXTRA_CONNECTION, connectionSettings)
        // False when startService returns no component or throws, such as when a background start
        // is refused.
        return runCatching { context.startService(intent) != null }.getOrDefault(false)
    }

    fun disconnect(): Boolean {
        // Without a stored application context, nothing is sent and the result is false.
        val context = applicationContext ?: return false
        val intent = getIntent(context, VpnGatewayService.ACTION_DISCONNECT)
        return runCatching { context.startService(intent) != null }.getOrDefault(false)
    }

    /**
     * Both actions target the same service, told apart only by the intent action.
     */
    fun getIntent(context: Context, action: String): Intent =
        Intent(context, VpnGatewayService::class.java).setAction(action)
}
