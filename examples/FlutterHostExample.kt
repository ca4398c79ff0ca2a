/*
 * Drives VpnHandler the way a Flutter engine would, one method call at a time, and prints each
 * answer and event. The SDK is initialized through the handler, and then the app-list and
 * tunneling calls run. A connect follows, and its tunnel is checked end to end: a SYN is queued in
 * the VPN interface, a local web server starts, and an app socket's HTTP request must come back
 * through the tunnel's local port. Each call waits by running the main looper, so answers posted
 * there arrive before the next call starts.
 */
package examples

import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.galmefen.easyvpn.EasyVPN
import io.galmefen.easyvpn.Ipv4Header
import io.galmefen.easyvpn.Packets
import io.galmefen.easyvpn.VpnRun
import io.galmefen.stubs.Backend
import io.galmefen.stubs.ShadowVpnServiceBuilder
import io.galmefen.waitUntil
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vpn.bridge.Answer
import vpn.bridge.VpnHandler

/**
 * Plays the host's part: an app whose Flutter engine calls VpnHandler, under Robolectric, with the
 * backend, proxy and device stand-ins. Start it with: mvn -B test -Dtest=FlutterHostExample
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun run() {
        val backend = Backend.shared
        println("Backend stand-in at ${backend.origin}")
        val host = VpnRun(startSdk = false)
        val handler = VpnHandler(host.activity, host.manager)
        handler.setEventSink(object : EventChannel.EventSink {
            override fun success(event: Any?) = println("  event: $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  event error: $errorCode")
        })

        // Each call gets a fresh Answer and blocks until it holds a value, an error code or the
        // not-implemented mark. A call that gives none of these within ten seconds fails with
        // Timed out.
        fun call(method: String, arguments: Map<String, Any?>? = null): Answer {
            val answer = Answer()
            handler.onMethodCall(MethodCall(method, arguments), answer)
            waitUntil { answer.values.isNotEmpty() || answer.errorCode != null || answer.notImplemented }
            println("$method ${arguments.orEmpty()} -> ${answer.errorCode?.let { "error $it" } ?: answer.values.single()}")
            return answer
        }

        call("initialize", mapOf("galmefenKey" to "publisher-key"))
        waitUntil { EasyVPN.isReady }
        call("isInitialized")
        call("isAvailable")
        @Suppress("UNCHECKED_CAST")
        val servers = call("getServers").values.single() as List<Map<String, Any?>>
        call("addApp", mapOf("packageName" to "com.example.mail"))
        call("getApps")
        call("removeApp", mapOf("packageName" to "com.example.mail"))
        call("addApp")
        call("setTunneling")

        // The app's first packet waits in the VPN interface: a SYN to a local web server.
        val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
            start()
        }
        val app = Socket().apply { bind(InetSocketAddress("127.0.0.1", 0)); soTimeout = 5000 }
        // TcpServer looks up NatSessionMap by the connecting socket's port, so the packet's source
        // port must be the app socket's bound port.
        ShadowVpnServiceBuilder.pendingInput = Packets.tcp("10.1.1.1", app.localPort, "127.0.0.1", web.address.port)

        val country = servers.first()["country"]
        call("connect", mapOf("country" to country, "title" to "EasyVPN", "content" to "Connected to $country", "disconnectText" to "Disconnect"))
        println("Consent granted, service started: ${host.answerConsent()}")
        call("ipAdress")

        val tun = ShadowVpnServiceBuilder.last!!.interfaceFile!!
        waitUntil { tun.length() >= 80 }
        // At least 80 bytes means two 40-byte packets. The second, bytes 40 to 79, is read as a
        // 20-byte IPv4 header followed by TCP, and the destination port sits two bytes into that
        // TCP header.
        val serverPort = Ipv4Header(tun.readBytes().copyOfRange(40, 80), 20).destinationPort
        println("The rewritten SYN names the tunnel's local port $serverPort")
        app.connect(InetSocketAddress("127.0.0.1", serverPort))
        app.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".toByteArray())
        println("Through the tunnel: ${app.getInputStream().bufferedReader().readLine()}")
        app.close()
        web.stop(0)

        call("disconnect")
        host.deliverStartedService()
        // This is asked again after disconnect, to show the address once the tunnel is gone.
        call("ipAdress")
    }
}
