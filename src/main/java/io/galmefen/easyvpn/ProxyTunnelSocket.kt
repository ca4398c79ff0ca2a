package io.galmefen.easyvpn

import android.util.Base64
import io.galmefen.core.logger.SdkLogger
import io.galmefen.easyvpn.api.models.Server

/**
 * Bridges the local socket to an HTTP CONNECT proxy. Until the proxy answers with "HTTP/1.1 200",
 * tunnel data is read as the handshake reply and is not forwarded.
 */
class ProxyTunnelSocket(
    private val server: Server,
    private val session: NatSession,
    private val tcpSocket: TcpSocket
) {

    private val logger by lazy { SdkLogger("TunnelSocket") }

    private val tunnel by lazy { ProtectedTcpSocket(proxyListener) }

    private var isConnected = false

    val username: String get() = server.details.username

    val password: String get() = server.details.password

    var headers: Map<String, String> = LinkedHashMap()

    var seenItems: Set<String> = LinkedHashSet()

    fun start() {
        // Runs only after a 200 reply, so local data is routed to the tunnel by tcpListener from
        // here on.
        tcpSocket.listener = tcpListener
        tcpSocket.stopSocket()
    }

    fun disconnect() {
        logger.d("Disconnecting...")
        // Cleared before close so the socket's onClose cannot call disconnect again.
        tcpSocket.listener = null
        tcpSocket.close()
        tunnel.close()
        isConnected = false
    }

    /**
     * Shares the instance lock with writeData, so tunnel writes and the handshake state change
     * never interleave.
     */
    @Synchronized
    fun sendToTunnel(data: ByteArray) {
        tunnel.writeBytes(data)
    }

    @Synchronized
    fun writeData(data: ByteArray) {
        if (!isConnected) {
            handleHandshake(data)
        } else {
            tcpSocket.writeBytes(data)
        }
    }

    fun connectProxy() {
        // Repeated calls do nothing once the tunnel is connected or the local socket has closed.
        if (tcpSocket.isOpen() && !tunnel.isConnected) {
            logger.d("Connecting to proxy ${server.details.host}:${server.details.port} (ssl = ${server.details.ssl})")

            tunnel.connect(
                host = server.details.host,
                port = server.details.port,
                ssl = server.details.ssl
            )
        }
    }

    fun sendConnectRequest() {
        val remoteHost = session.remoteHost ?: IpAddressConverter.formatAddress(session.remoteIp)
        // Keeps the low 16 bits, e.g. 443 stays 443 and 70000 becomes 4464.
        val remotePort = session.remotePort.toUShort()

        // NO_WRAP keeps the token on one line; a line break would split the header. "user:pw"
        // becomes "dXNlcjpwdw==".
        val token = Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
        val request = buildString {
            append("CONNECT $remoteHost:$remotePort HTTP/1.1")
            append("\r\n")

            append("Host: $remoteHost")
            append("\r\n")

            append("Proxy-Authorization: Basic $token")
            append("\r\n")

            append("Proxy-Connection: keep-alive")
            // The blank line ends the header block.
            append("\r\n\r\n")
        }
        logger.v("Sending request\n$request")
        tunnel.send(request)
    }

    private fun handleHandshake(data: ByteArray) {
        // Only the status prefix is checked; any other reply, including "HTTP/1.0 200",
        // disconnects.
        val text = String(data)

        if (!text.startsWith("HTTP/1.1 200")) {
            logger.e("Tunnel connection failed: $text")
            disconnect()
        } else {
            logger.d("Proxy connection established")
            isConnected = true
            start()
        }
    }

    private val proxyListener = object : TcpClient.Listener {
        override fun onConnect(socket: TcpClient) {
            logger.d("Proxy: onConnect")
            sendConnectRequest()
        }

        override fun onDrain(socket: TcpClient) {
            logger.d("Proxy: onDrain")
            if (isConnected) tcpSocket.stopSocket()
        }

        override fun onClose(socket: TcpClient, error: Throwable?) {
            logger.d("Proxy: onClose", error)
            disconnect()
        }

        override fun onEnd(socket: TcpClient, error: Throwable?) {
            logger.d("Proxy: onEnd", error)
        }

        override fun onData(socket: TcpClient, data: ByteArray) {
            logger.d("Proxy: onData (${data.size} bytes)")
            if (isConnected) {
                socket.flushSocket()
            }

            // Before the handshake this data is the proxy's reply; afterwards it goes to the local
            // socket.
            writeData(data)
        }
    }

    private val tcpListener = object : TcpSocket.SocketListener {
        override fun onDrain(socket: TcpSocket) {
            logger.d("TCP: onDrain")
            tunnel.shutdownOutput()
        }

        override fun onClose(socket: TcpSocket, error: Throwable?) {
            logger.d("TCP: onClose", error)
            disconnect()
        }

        override fun onData(socket: TcpSocket, data: ByteArray) {
            logger.d("TCP: onData (${data.size} bytes)")
            socket.startSocket()
            sendToTunnel(data)
        }

        override fun onEnd(socket: TcpSocket, error: Throwable?) {
            logger.d("TCP: onEnd", error)
        }
    }

    companion object {
        const val DEBUG = true
    }
}
