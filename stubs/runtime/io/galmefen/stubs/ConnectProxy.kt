// Stand-in for the VPN servers, which can't be had here: an HTTP CONNECT proxy on loopback that
// checks Basic credentials, connects to the requested host and port and relays both ways.
package io.galmefen.stubs

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread

class ConnectProxy(private val credentials: Set<Pair<String, String>>) : Closeable {
    private val serverSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    val port: Int get() = serverSocket.localPort

    init {
        thread(name = "ConnectProxy", isDaemon = true) {
            while (!serverSocket.isClosed) {
                val client = runCatching { serverSocket.accept() }.getOrNull() ?: break
                thread(name = "ConnectProxy-client", isDaemon = true) { runCatching { serve(client) }.onFailure { client.close() } }
            }
        }
    }

    private fun serve(client: Socket) {
        val head = readHead(client.getInputStream())
        val lines = head.split("\r\n")
        val target = lines.first().split(" ").takeIf { it.size == 3 && it[0] == "CONNECT" }?.get(1)
        val auth = lines.drop(1).firstOrNull { it.lowercase().startsWith("proxy-authorization: basic ") }
            ?.substringAfter(' ')?.substringAfter(' ')
            ?.let { String(Base64.getDecoder().decode(it)) }
        val out = client.getOutputStream()
        when {
            target == null -> return reply(client, "400 Bad Request")
            credentials.none { (user, password) -> auth == "$user:$password" } ->
                return reply(client, "407 Proxy Authentication Required")
        }
        val remote = runCatching {
            Socket().apply { connect(InetSocketAddress(target!!.substringBeforeLast(':'), target.substringAfterLast(':').toInt()), 5000) }
        }.getOrElse { return reply(client, "502 Bad Gateway") }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        out.flush()
        thread(isDaemon = true) { relay(remote.getInputStream(), out, client, remote) }
        relay(client.getInputStream(), remote.getOutputStream(), client, remote)
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0) break
            head.append(byte.toChar())
        }
        return head.toString()
    }

    private fun reply(client: Socket, status: String) {
        client.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: 0\r\n\r\n".toByteArray())
        client.close()
    }

    private fun relay(input: InputStream, output: OutputStream, vararg sockets: Socket) {
        runCatching { input.copyTo(output, 8192) ; output.flush() }
        sockets.forEach { runCatching { it.close() } }
    }

    override fun close() = serverSocket.close()
}
