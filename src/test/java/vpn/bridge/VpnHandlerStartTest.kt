/*
 * Calls a VpnHandler whose SDK has not been started, expecting false for isInitialized and
 * isAvailable and an empty server list; after initialize with a key, availability must turn true
 * and initialized must read true.
 */
package vpn.bridge

import io.flutter.plugin.common.MethodCall
import io.galmefen.easyvpn.VpnRun
import io.galmefen.stubs.Backend
import io.galmefen.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnHandlerStartTest {
    @Test
    fun initializeMakesTheSdkAvailable() {
        // Reading Backend.shared starts the loopback backend and points the SDK's API origin at it
        // before any call is made.
        Backend.shared
        val run = VpnRun(startSdk = false)
        val handler = VpnHandler(run.activity, run.manager)
        fun call(method: String, arguments: Map<String, Any?>? = null) =
            Answer().also { handler.onMethodCall(MethodCall(method, arguments), it) }

        assertEquals(listOf(false), call("isInitialized").values)
        assertEquals(listOf(false), call("isAvailable").values)
        val servers = call("getServers")
        waitUntil { servers.values.isNotEmpty() }
        assertEquals(listOf(emptyList<Any>()), servers.values)

        assertEquals(listOf(null), call("initialize", mapOf("galmefenKey" to "publisher-key")).values)
        waitUntil { call("isAvailable").values == listOf(true) }
        assertEquals(listOf(true), call("isInitialized").values)
    }
}
