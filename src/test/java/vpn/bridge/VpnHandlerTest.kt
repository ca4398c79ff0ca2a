/*
 * Exercises VpnHandler through Flutter-style method calls, recording each reply in an Answer. It
 * covers connect and disconnect with the state events and address they produce, the server list,
 * app lists and tunneling mode, and the error codes for missing arguments, a failed connect and
 * unknown methods.
 */
package vpn.bridge

import io.flutter.plugin.common.MethodCall
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.VpnGateway
import io.galmefen.easyvpn.VpnManager
import io.galmefen.easyvpn.VpnRun
import io.galmefen.easyvpn.models.TunnelingMode
import io.galmefen.easyvpn.models.VpnClientState
import io.galmefen.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.activity.ComponentActivity

@RunWith(RobolectricTestRunner::class)
class VpnHandlerTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own VpnRun and
     * handler.
     */
    private val run = VpnRun()
    private val handler = VpnHandler(run.activity, run.manager)
    private val connection = mapOf("country" to "de", "title" to "EasyVPN", "content" to "On", "disconnectText" to "Off")

    private fun call(method: String, arguments: Map<String, Any?>? = null, on: VpnHandler = handler) =
        Answer().also { on.onMethodCall(MethodCall(method, arguments), it) }

    @Test
    fun connectAndDisconnectSendStatesAndTheAddress() {
        val events = Answer()
        handler.setEventSink(events)
        assertEquals(listOf(""), call("ipAdress").values)

        assertEquals(listOf(null), call("connect", connection).values)
        // connect replies null at once, and the test answers the consent request before expecting
        // Connected.
        assertTrue(run.answerConsent())
        assertSame(VpnClientState.Connected, VpnGateway.state.value)
        assertEquals(listOf("127.0.0.1"), call("ipAdress").values)

        assertEquals(listOf(null), call("disconnect").values)
        assertTrue(run.deliverStartedService())
        // The sink gets Disconnected ahead of Connecting, so the state from before the connect is
        // reported as well.
        assertEquals(listOf("Disconnected", "Connecting", "Connected", "Disconnected"), events.values)
        assertEquals(listOf(""), call("ipAdress").values)

        // Once the sink is cleared, a whole connect and disconnect cycle adds no events to the
        // four already held.
        handler.clearEventSink()
        call("connect", connection)
        run.answerConsent()
        call("disconnect")
        run.deliverStartedService()
        assertEquals(4, events.values.size)
    }

    @Test
    fun getServersAnswersMapsOnTheMainThread() {
        val servers = call("getServers")
        waitUntil { servers.values.isNotEmpty() }

        assertTrue(servers.onMainThread)
        // Load is compared as a Float, because a Double 0.25 would not equal the 0.25f expected in
        // the map.
        assertEquals(
            listOf(
                mapOf("serverLatency" to 40, "country" to "de", "load" to 0.25f, "slots" to 120),
                mapOf("serverLatency" to 95, "country" to "us", "load" to 0.5f, "slots" to 0)
            ),
            servers.values.single()
        )
    }

    @Test
    fun appsAndTunnelingMode() {
        call("addApp", mapOf("packageName" to "com.example.a"))
        call("addApp", mapOf("packageName" to "com.example.b"))
        call("removeApp", mapOf("packageName" to "com.example.a"))
        assertEquals(listOf(listOf("com.example.b")), call("getApps").values)

        assertEquals(listOf(null), call("setTunneling").values)
        assertEquals(TunnelingMode.ONLY_NOT_ADDED_APPS, EasyVPN.tunnelingMode)
    }

    @Test
    fun badArgumentsFailedConnectsAndUnknownMethodsAreReported() {
        // Each map lacks a key its method needs, and the method name is the assertion message, so
        // a failure names the call.
        for ((method, arguments) in listOf(
            "initialize" to emptyMap(), "connect" to connection - "title",
            "addApp" to emptyMap(), "removeApp" to emptyMap<String, Any?>()
        )) {
            assertEquals(method, "INVALID_ARGUMENT", call(method, arguments).errorCode)
        }

        // A connect through a handler whose activity has been destroyed must report
        // VPN_CONNECT_ERROR through the Result.
        val closed = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val closedHandler = VpnHandler(closed.get(), VpnManager(closed.get()))
        closed.destroy()
        assertEquals("VPN_CONNECT_ERROR", call("connect", connection, closedHandler).errorCode)
        assertTrue(call("reboot").notImplemented)
    }
}
