/*
 * Connects a Flutter app to a VPN SDK. onMethodCall checks arguments and routes each channel
 * method name to a handler, which calls the SDK singletons or the injected VpnManager and answers
 * through MethodChannel.Result. setEventSink and clearEventSink attach and detach one state
 * observer, which streams connection states as strings over an EventChannel. Server lists are
 * fetched on an IO coroutine and handed back on the main dispatcher. eventSink and stateObserver
 * are mutable state shared by the event methods and the observer callback.
 */
package vpn.bridge

import android.content.Context
import android.util.Log
import androidx.lifecycle.Observer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.VpnGateway
import io.galmefen.easyvpn.VpnManager
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.models.NotificationSettings
import io.galmefen.easyvpn.models.TunnelingMode
import io.galmefen.easyvpn.models.VpnClientState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnHandler(
    private val context: Context,
    private val vpnManager: VpnManager
) {

    private val appContext = context.applicationContext

    /**
     * Инициализация VPN SDK с ключом издателя
     */
    fun initialize(galmefenKey: String) {
        // onMethodCall replies success once this returns; an exception thrown here is not caught
        // in this class.
        EasyVPN.initialize(context, galmefenKey)
        Log.d("VpnHandler", "Initializing VPN SDK")
    }

    fun addApp(packageName: String) {
        EasyVPN.addApp(packageName)
    }

    fun removeApp(packageName: String) {
        EasyVPN.removeApp(packageName)
    }

    fun getApps(result: MethodChannel.Result) {
        // toList yields a List, which the Flutter standard codec sends to Dart as a list.
        val apps = EasyVPN.appList
        result.success(apps.toList())
    }

    /**
     * Получение текущего IP адреса
     */
    fun getIpAddress(result: MethodChannel.Result) {
        val ip = VpnGateway.ipAddress.value
        // A missing address is sent as an empty string rather than null.
        result.success(ip ?: "")
    }

    /**
     * Проверка доступности SDK
     */
    fun isAvailable(result: MethodChannel.Result) {
        result.success(EasyVPN.isAvailable())
    }

    /**
     * Проверка инициализации SDK
     */
    fun isInitialized(result: MethodChannel.Result) {
        result.success(EasyVPN.isInitialized)
    }

    fun setTunnelingMode(result: MethodChannel.Result) {
        // The mode is always ONLY_NOT_ADDED_APPS; nothing in the method call can choose another
        // one.
        EasyVPN.setTunnelingMode(TunnelingMode.ONLY_NOT_ADDED_APPS)
        result.success(null)
    }

    fun getServers(result: MethodChannel.Result) {
        // The reply waits until fetchServers invokes the callback, which happens on the main
        // dispatcher.
        fetchServers { servers ->
            result.success(servers)
        }
    }

    /**
     * Получение списка серверов
     */
    fun fetchServers(callback: (List<Map<String, Any?>>) -> Unit) {
        // A new scope is made on each call and is tied to no lifecycle, so the fetch runs until
        // getServerList returns.
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception from getServerList becomes null and then an empty list, so Dart
            // receives [] instead of an error.
            val serverList = runCatching {
                EasyVPN.getServerList()
            }.getOrNull().orEmpty().map {
                // Null numeric fields become 0: latency null, load 40 and slots null give
                // serverLatency 0, load 40 and slots 0; country passes through unchanged.
                mapOf(
                    "serverLatency" to (it.serverLatency ?: 0),
                    "country" to it.country,
                    "load" to (it.load ?: 0),
                    "slots" to (it.slots ?: 0)
                )
            }
            // Flutter expects Result replies on the platform main thread, so the callback runs
            // there.
            withContext(Dispatchers.Main) {
                callback(serverList)
            }
        }
    }

    /**
     * Подключение к серверу
     */
    fun connect(
        country: String,
        title: String,
        content: String,
        disconnectText: String,
        result: MethodChannel.Result,
    ) {
        try {
            // NotificationSettings takes content, disconnect text and title in that order, which
            // differs from this method's parameter order.
            val connectionSettings = ConnectionSettings(
                NotificationSettings(
                    content,
                    disconnectText,
                    title
                ),
                country
            )
            vpnManager.connect(connectionSettings)
            // Success only means vpnManager.connect did not throw; connection states are reported
            // separately on the event stream.
            result.success(null)
        } catch (e: Exception) {
            result.error("VPN_CONNECT_ERROR", e.toString(), null)
        }
    }

    /**
     * Отключение от VPN
     */
    fun disconnect(result: MethodChannel.Result) {
        try {
            vpnManager.disconnect()
            result.success(null)
        } catch (e: Exception) {
            result.error("VPN_DISCONNECT_ERROR", e.toString(), null)
        }
    }

    /**
     * Set by setEventSink and read by the observer callback each time a state arrives, so events
     * go to the latest sink.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Kept so that the same instance can be unregistered later; observeForever ties it to no
     * lifecycle that would remove it.
     */
    private var stateObserver: Observer<VpnClientState>? = null

    /**
     * Each call replaces the state observer.
     */
    fun setEventSink(events: EventChannel.EventSink) {
        eventSink = events
        observeVpnState()
    }

    /**
     * Removes the state observer; later states are not sent.
     */
    fun clearEventSink() {
        eventSink = null
        stateObserver?.let { VpnGateway.state.removeObserver(it) }
    }

    /**
     * Подписка на состояние VPN и передача его в eventSink
     */
    private fun observeVpnState() {
        try {
            // The previous observer is removed first so at most one stays registered, and repeated
            // setEventSink calls do not send each state twice.
            stateObserver?.let { VpnGateway.state.removeObserver(it) }
            // The three known states map to fixed strings, and any other state is sent as Unknown.
            stateObserver = Observer<VpnClientState> { state ->
                val stateString = when (state) {
                    is VpnClientState.Disconnected -> "Disconnected"
                    is VpnClientState.Connecting -> "Connecting"
                    is VpnClientState.Connected -> "Connected"
                    else -> "Unknown"
                }
                eventSink?.success(stateString)
            }.also { VpnGateway.state.observeForever(it) }
        } catch (e: Exception) {
            // A failure while registering is sent to the Dart listener as a stream error instead
            // of being thrown to the caller.
            eventSink?.error("VPN_STATE_ERROR", e.toString(), null)
        }
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch replies exactly once through result, and unknown method names get
        // notImplemented.
        when (call.method) {
            "initialize" -> {
                // A missing key reads as null and fails with INVALID_ARGUMENT before the SDK is
                // called.
                val key: String? = call.argument("galmefenKey")
                if(key != null) {
                    initialize(key)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Publisher key is null", null)
                }
            }

            "isAvailable" -> {
                isAvailable(result)
            }

            "isInitialized" -> {
                isInitialized(result)
            }

            "ipAdress" -> {
                // The name is matched exactly as spelled, so Dart must send ipAdress.
                getIpAddress(result)
            }

            "getServers" ->{
                getServers(result)
            }

            "connect" -> {
                val country: String? = call.argument("country")
                val title: String? = call.argument("title")
                val content: String? = call.argument("content")
                val disconnectText: String? = call.argument("disconnectText")
                // All four strings must be present, and a missing one gives a single generic error
                // that does not say which argument it was.
                if(country != null && title != null && content != null && disconnectText != null) {
                    connect(country, title, content, disconnectText, result)
                } else {
                    result.error("INVALID_ARGUMENT", "Some arguments are null", null)
                }
            }

            "getApps" -> {
                getApps(result)
            }

            "addApp" -> {
                val packageName: String? = call.argument("packageName")
                if (packageName != null) {
                    // Success is sent once the SDK call returns, and exceptions from it are not
                    // caught here.
                    addApp(packageName)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Add app Package is null", null)
                }
            }

            "removeApp" -> {
                val packageName: String? = call.argument("packageName")
                if (packageName != null) {
                    removeApp(packageName)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Remove app Package is null", null)
                }
            }

            "setTunneling" -> {
                setTunnelingMode(result)
            }

            "disconnect" -> {
                disconnect(result)
            }

            else -> result.notImplemented()
        }
    }
}
