/*
 * Exercises the tunnel's packet path and its relay against real local sockets. A temporary file
 * opened read-write serves as the interface: process appends a packet, runs VpnPacketThread over
 * the file's descriptor and returns what the thread wrote back. ConnectProxy accepts a single user
 * and password, and TcpServer relays app sockets through it to targets found in NatSessionMap,
 * which is why appSocket registers a session before it connects. The last test checks that
 * VpnTunnel.create starts both parts together and that stop ends the listener.
 */
package io.galmefen.easyvpn

import io.galmefen.easyvpn.api.models.Server
import io.galmefen.easyvpn.api.models.ServerDetails
import io.galmefen.stubs.ConnectProxy
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    /**
     * The proxy accepts only this user and password pair, so server("wrong") fails its handshake.
     */
    private val proxy = ConnectProxy(setOf("user" to "secret"))

    private fun server(password: String = "secret") =
        Server(ServerDetails("127.0.0.1", password, proxy.port, "http", "user"))

    /**
     * JUnit creates a test instance for each method, so each test gets its own file and
     * descriptor.
     */
    private val tunFile = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
    private val tun = RandomAccessFile(tunFile, "rw")

    /**
     * Writes one packet into the interface and runs the packet thread over it; returns what it wrote.
     */
    private fun process(tcpServer: TcpServer, packet: ByteArray): ByteArray {
        // start marks the end of the appended packet, and everything the thread writes after it is
        // returned; an empty result means the packet was dropped.
        val start = tunFile.length() + packet.size
        tunFile.appendBytes(packet)
        // join waits at most five seconds for the thread to finish reading the file.
        VpnPacketThread(tun.fd, tcpServer).apply { start(); join(5000) }
        return tunFile.readBytes().copyOfRange(start.toInt(), tunFile.length().toInt())
    }

    /**
     * Each accepted connection is echoed on its own daemon thread; the accept loop ends once
     * accept fails, as it does when the server socket is closed.
     */
    private fun echoServer(): ServerSocket = ServerSocket(0).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.getInputStream().copyTo(socket.getOutputStream()) } }
            }
        }
    }

    /**
     * An app socket on a local port with its NAT session, connected to the tunnel's server.
     */
    private fun appSocket(tcpServer: TcpServer, remotePort: Int): Socket {
        val socket = Socket().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
        NatSessionMap[socket.localPort] = NatSession(socket.localPort, IpAddressConverter.parseAddress("127.0.0.1"), remotePort)
        // A five-second read timeout turns a missing reply into a failure instead of a hang.
        socket.soTimeout = 5000
        socket.connect(InetSocketAddress("127.0.0.1", tcpServer.port!!))
        return socket
    }

    @Test
    fun packetsAreRewrittenToTheLocalServerAndBack() {
        val tcpServer = TcpServer(server(), object : TcpServer.Listener {
            override fun onStart() = Unit
            override fun onCompleted(ex: Exception?) = Unit
        }).apply { start() }
        val serverPort = tcpServer.port!!
        val remote = "93.184.216.34"

        val syn = Ipv4Header(process(tcpServer, Packets.tcp("10.1.1.1", 40001, remote, 80)), 20)
        assertEquals(remote, IpAddressConverter.formatAddress(Ipv4Packet(syn.data, 0).sourceAddress))
        assertEquals("10.1.1.1", Ipv4Packet(syn.data, 0).destinationAddress.asIPAddress)
        assertEquals(40001, syn.sourcePort)
        assertEquals(serverPort, syn.destinationPort)
        assertTrue(Ipv4Packet(syn.data, 0).isChecksumValid())
        assertEquals(0xFFFF, Packets.tcpSum(syn.data))
        val session = NatSessionMap[40001]!!
        assertEquals(remote, session.remoteIp.asIPAddress)
        assertEquals(80, session.remotePort)

        val get = "GET / HTTP/1.1\r\nHost: example.com\r\n\r\n".toByteArray()
        // A data packet in the same session records the HTTP Host as remoteHost and counts its
        // 37-byte payload in bytesSent.
        val data = process(tcpServer, Packets.tcp("10.1.1.1", 40001, remote, 80, get))
        assertEquals(0xFFFF, Packets.tcpSum(data))
        assertEquals("example.com", session.remoteHost)
        assertEquals(get.size, session.bytesSent)

        // A packet from the server port back to 40001 is rewritten to come from the original port
        // 80.
        val reply = Ipv4Header(process(tcpServer, Packets.tcp("10.1.1.1", serverPort, remote, 40001)), 20)
        assertEquals(80, reply.sourcePort)
        assertEquals(40001, reply.destinationPort)
        assertEquals(0xFFFF, Packets.tcpSum(reply.data))

        // On a port-443 session the host name comes from the ClientHello's server_name.
        process(tcpServer, Packets.tcp("10.1.1.1", 40002, remote, 443, Packets.clientHello("secure.example")))
        assertEquals("secure.example", NatSessionMap[40002]?.remoteHost)

        // A session's second packet without data, other protocols and other sources are dropped.
        process(tcpServer, Packets.tcp("10.1.1.1", 40003, remote, 80))
        assertEquals(0, process(tcpServer, Packets.tcp("10.1.1.1", 40003, remote, 80)).size)
        assertEquals(0, process(tcpServer, Packets.tcp("10.1.1.1", 40004, remote, 53, protocol = Ipv4Packet.PROTOCOL_UDP)).size)
        assertEquals(0, process(tcpServer, Packets.tcp("10.9.9.9", 40005, remote, 80)).size)
        // Once stopped, the server reports no port.
        tcpServer.stop()
        assertNull(tcpServer.port)
    }

    @Test
    fun appTrafficIsRelayedThroughTheConnectProxy() {
        val echo = echoServer()
        val tcpServer = TcpServer(server(), object : TcpServer.Listener {
            override fun onStart() = Unit
            override fun onCompleted(ex: Exception?) = Unit
        }).apply { start() }
        val app = appSocket(tcpServer, echo.localPort)

        // Each round keeps reading until all six bytes have arrived, since a single read may
        // return fewer.
        repeat(5) { round ->
            app.getOutputStream().write("ping $round".toByteArray())
            val answer = ByteArray(6)
            var read = 0
            while (read < answer.size) read += app.getInputStream().read(answer, read, answer.size - read)
            assertEquals("ping $round", String(answer))
        }
        // The 1 MiB write runs on another thread so that writing and reading go on together; done
        // one after the other, both directions could fill their buffers and block. The byte
        // pattern makes loss or reordering visible.
        val large = ByteArray(1 shl 20) { it.toByte() }
        thread(isDaemon = true) { app.getOutputStream().write(large) }
        val echoed = ByteArray(large.size)
        var read = 0
        while (read < echoed.size) read += app.getInputStream().read(echoed, read, echoed.size - read)
        assertArrayEquals(large, echoed)
        tcpServer.stop()
    }

    @Test
    fun aRefusedHandshakeClosesTheAppSocket() {
        // Closing a freshly bound server socket leaves a local port with nothing listening on it.
        val unreachable = ServerSocket(0).run { close(); localPort }
        val echo = echoServer()
        // Both cases, a wrong proxy password and an unreachable target, must end with the app
        // socket closed, so that read returns -1.
        for ((server, remotePort) in listOf(server("wrong") to echo.localPort, server() to unreachable)) {
            val tcpServer = TcpServer(server, object : TcpServer.Listener {
                override fun onStart() = Unit
                override fun onCompleted(ex: Exception?) = Unit
            }).apply { start() }
            val app = appSocket(tcpServer, remotePort)
            app.getOutputStream().write("hello".toByteArray())
            assertEquals(-1, app.getInputStream().read())
            tcpServer.stop()
        }
    }

    @Test
    fun aTunnelStartsTheServerAndThePacketThreadAndStopEndsThem() {
        // One SYN is written at the start of the file. The tunnel's packet thread appends its
        // rewritten 40-byte copy, so the test waits for 80 bytes and reads the server port from
        // that copy's TCP header.
        tunFile.writeBytes(Packets.tcp("10.1.1.1", 41001, "127.0.0.1", 80))
        val tunnel = VpnTunnel.create(tun.fd, server())
        val deadline = System.currentTimeMillis() + 5000
        while (tunFile.length() < 80 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val serverPort = Ipv4Header(tunFile.readBytes().copyOfRange(40, 80), 20).destinationPort
        // Connecting once confirms that the server is listening on that port.
        Socket("127.0.0.1", serverPort).close()

        assertTrue(tunnel.stop())
        val stopped = System.currentTimeMillis() + 5000
        // After stop, connections are retried until one is refused, which must happen within five
        // seconds.
        while (runCatching { Socket("127.0.0.1", serverPort).close() }.isSuccess) {
            assertTrue(System.currentTimeMillis() < stopped)
            Thread.sleep(10)
        }
    }
}
