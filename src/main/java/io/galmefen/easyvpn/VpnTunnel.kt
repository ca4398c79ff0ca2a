package io.galmefen.easyvpn

import io.galmefen.easyvpn.api.models.Server
import java.io.FileDescriptor

class VpnTunnel(
    fileDescriptor: FileDescriptor,
    server: Server
) {

    /**
     * fdEngine's factory reads proxyClient, so building fdEngine also builds proxyClient.
     */
    private val proxyClient by lazy(ProxyClientFactory(server, this))

    private val fdEngine by lazy(TunnelFactory(fileDescriptor, this))

    /**
     * No-op callbacks: start, stop and completion events are discarded.
     */
    private val proxyCallback = EmptyProxyCallback()

    private val tunnelCallback = EmptyTunnelCallback()

    /**
     * If proxyClient.start throws, fdEngine is never started and false is returned.
     */
    fun start(): Boolean = runCatching {
        proxyClient.start()
        fdEngine.start()
    }.isSuccess

    /**
     * If interrupt throws, proxyClient.stop is skipped.
     */
    fun stop(): Boolean = runCatching {
        fdEngine.interrupt()
        proxyClient.stop()
    }.isSuccess

    private class EmptyProxyCallback : TcpServer.Listener {

        override fun onStart() = Unit

        override fun onCompleted(ex: Exception?) = Unit
    }

    private class EmptyTunnelCallback : VpnPacketThread.VpnPacketListener {

        override fun onStart() = Unit

        override fun onStop() = Unit
    }

    private class ProxyClientFactory(
        private val server: Server,
        private val owner: VpnTunnel
    ) : () -> TcpServer {

        override fun invoke() = TcpServer(server, owner.proxyCallback)
    }

    private class TunnelFactory(
        private val fd: FileDescriptor,
        private val owner: VpnTunnel
    ) : () -> VpnPacketThread {

        override fun invoke() = VpnPacketThread(fd, owner.proxyClient, owner.tunnelCallback)
    }

    companion object {

        /**
         * The result of start is ignored, so the returned tunnel may not be running.
         */
        fun create(fileDescriptor: FileDescriptor, server: Server): VpnTunnel =
            VpnTunnel(fileDescriptor, server).apply { start() }
    }
}
