/*
 * Runs an Android VPN service that opens a tunnel when started with the connect action and closes
 * it on the disconnect action or on destruction. onStartCommand hands connect intents to
 * handleIntent, which sets Connecting and launches connect on a main-thread scope. connect fetches
 * the server and current settings, and startVpn establishes the interface and creates the tunnel.
 * On success the state becomes Connected and the service goes to the foreground; on failure it
 * becomes Disconnected and teardown runs. Connection state and the published IP address are shared
 * through VpnGateway.
 */
package io.galmefen.easyvpn.services

import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor

import io.galmefen.core.GalmefenCore
import io.galmefen.core.api.apiServiceHttpClient
import io.galmefen.core.extensions.closeQuietly
import io.galmefen.core.logger.SdkLogger
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.NotificationHelper
import io.galmefen.easyvpn.VpnGateway
import io.galmefen.easyvpn.VpnTunnel
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.api.models.Server
import io.galmefen.easyvpn.establishVpn
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.models.VpnClientState
import io.galmefen.easyvpn.serverApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnGatewayService : VpnService() {

  private val scope by lazy { MainScope() }
  /**
   * Delegates to VpnGateway.state, so each write here is seen by anything observing the gateway's
   * state.
   */
  private val state by VpnGateway::state
  private val isDisconnected by VpnGateway::isDisconnected
  private val logger by lazy { SdkLogger("VpnGatewayService") }

  private var vpnInterface: ParcelFileDescriptor? = null
  private var engine: VpnTunnel? = null

  /**
   * Clears the published IP first, then stops the tunnel and closes the interface; returns true
   * only if neither step threw.
   */
  private fun teardown(): Boolean {
    VpnGateway.ipAddress.value = null
    return runCatching {
      engine?.stop()
      vpnInterface?.closeQuietly()
    }.isSuccess
  }

  // Drops pending calls and pooled connections of the API HTTP client
  private suspend fun invalidateRequests() {
    withContext(Dispatchers.IO) {
      apiServiceHttpClient.dispatcher.cancelAll()
      apiServiceHttpClient.connectionPool.evictAll()
    }
  }

  /**
   * The session label is the server id plus an optional suffix, e.g. "de-1" and "Work" give "de-1
   * (Work)", while a null sessionName gives "de-1". requireNotNull throws if no descriptor was
   * established, and connect catches that.
   */
  private suspend fun startVpn(server: Server, connection: ConnectionSettings, settings: SdkSettings) {
    vpnInterface = establishVpn(
      connection.serverId + (settings.sessionName?.let { " ($it)" } ?: "")
    )

    engine = VpnTunnel.create(requireNotNull(vpnInterface?.fileDescriptor), server)
    VpnGateway.ipAddress.value = server.details.host
    // Runs after the tunnel exists, so later API calls open new connections instead of reusing
    // pooled ones made before it.
    invalidateRequests()
  }

  private suspend fun connect(connection: ConnectionSettings) {
    // Any exception from fetching, reloading or establishing ends in onFailure rather than
    // escaping the coroutine.
    runCatching {
      val server = serverApi.getServer(connection.serverId) // Get server information
      val settings = EasyVPN.reloadSettings(this) // Get current settings
      startVpn(server, connection, settings)
    }.onFailure { exception ->
      logger.e("Failed to start VPN gateway", exception)
      // Update state to disconnected with the appropriate error message
      state.value = VpnClientState.Disconnected(
        "VPN could not be started",
        exception
      )
      teardown()
    }.onSuccess {
      // Update state to connected
      state.value = VpnClientState.Connected

      // Create and show notification
      val notificationSettings = connection.notificationSettings
      val notification = NotificationHelper.buildNotification(this, notificationSettings)
      // On API 34 and above, the foreground service type is passed explicitly; both branches use
      // notification id 1.
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(
          1,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
        )
      } else {
        startForeground(1, notification)
      }
    }
  }

  private fun handleIntent(intent: Intent) {
    val connectionSettings = intent.extras?.let {
      // The class-typed getParcelable overload is used from API 33; older versions fall back to
      // the deprecated untyped call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        it.getParcelable(EXTRA_CONNECTION, ConnectionSettings::class.java)
      } else {
        @Suppress("DEPRECATION")
        it.getParcelable(EXTRA_CONNECTION)
      }
    }

    // Missing extras or a missing connection extra both give null and lead to the error branch.
    if (connectionSettings != null) {
      // Update VPN gateway state to connecting before starting coroutine
      state.value = VpnClientState.Connecting

      scope.launch { connect(connectionSettings) }
    } else {
      logger.e("Failed to obtain connection settings")
      state.value = VpnClientState.Disconnected(
        "Connection settings unavailable"
      )
      teardown()
    }
  }

  /**
   * With self false, only the state is reported, which suits onDestroy, where the service is
   * already ending.
   */
  private fun disconnect(self: Boolean, reason: String? = null, cause: Exception? = null) {
    logger.d("Disconnecting VPN service...")

    // Only report the state if the gateway is not already disconnected
    if (!isDisconnected) {
      state.value = VpnClientState.Disconnected(reason, cause)
    }

    if (self) {
      teardown()
      stopSelf()
    }
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    GalmefenCore.vpnService = this
    logger.d("VPN Gateway service created")
  }

  override fun onDestroy() {
    super.onDestroy()
    // The service is already being destroyed, so stopSelf is not run here; the tunnel is closed
    // and a pending connect cancelled.
    disconnect(false)
    teardown()
    // Cancelling the scope stops a connect coroutine that is still in progress.
    scope.cancel()
    instance = null
    GalmefenCore.vpnService = null
    logger.d("VPN Gateway service destroyed")
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    logger.d("Received command: ${intent?.action}")
    if (intent != null)
      when (intent.action) {
        ACTION_CONNECT -> handleIntent(intent)
        ACTION_DISCONNECT -> disconnect(true)
      }
    // With START_STICKY the system may restart the service with a null intent, which the null
    // check above ignores.
    return START_STICKY
  }

  companion object {
    /**
     * Set in onCreate and cleared in onDestroy, so getService returns null outside the service's
     * lifetime.
     */
    private var instance: VpnGatewayService? = null
    const val ACTION_CONNECT = "connect"
    const val ACTION_DISCONNECT = "disconnect"
    const val EXTRA_CONNECTION = "connection"
    const val VPN_ADDRESS = "10.1.1.1"

    /**
     * Get the current VpnGatewayService instance, if available.
     */
    fun getService(): VpnGatewayService? = instance
  }
}
