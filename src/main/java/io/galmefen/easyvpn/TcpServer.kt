package io.galmefen.easyvpn

import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.AsyncServerSocket
import com.koushikdutta.async.AsyncSocket
import com.koushikdutta.async.callback.ListenCallback
import io.galmefen.core.logger.SdkLogger
import io.galmefen.easyvpn.api.models.Server

/**
 * The local server that rewritten app packets reach. Each connection is tunnelled to the VPN
 * server for the NAT session of its remote port. It runs on AndroidAsync's default server, the
 * thread that TcpClient reports on too.
 */
class TcpServer(
    private val server: Server,
    private val listener: Listener
) {
    private val asyncServer = AsyncServer.getDefault()

    private val logger by lazy { SdkLogger("TcpServer") }

    @Volatile
    private var serverSocket: AsyncServerSocket? = null

    /**
     * Null until listening.
     */
    val port: Int? get() = serverSocket?.localPort

    interface Listener {
        fun onStart()

        fun onCompleted(ex: Exception?)
    }

    /**
     * Listens on a free port of all local addresses; returns once listening has started or failed.
     */
    fun start() {
        asyncServer.listen(null, 0, object : ListenCallback {
            override fun onListening(socket: AsyncServerSocket) {
                serverSocket = socket
                logger.d("Listening on port ${socket.localPort}")
                listener.onStart()
            }

            override fun onAccepted(socket: AsyncSocket) {
                accept(TcpSocket(socket))
            }

            override fun onCompleted(ex: Exception?) {
                serverSocket = null
                listener.onCompleted(ex)
            }
        })
    }

    private fun accept(socket: TcpSocket) {
        val session = socket.remoteAddress?.port?.let { NatSessionMap[it] }
        if (session == null) {
            logger.w("No session for ${socket.remoteAddress}")
            socket.close()
            return
        }
        ProxyTunnelSocket(server, session, socket).connectProxy()
    }

    fun stop() {
        val socket = serverSocket ?: return
        serverSocket = null
        asyncServer.run { socket.stop() }
        listener.onCompleted(null)
    }
}
