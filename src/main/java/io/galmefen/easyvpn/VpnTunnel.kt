package io.galmefen.easyvpn

import io.galmefen.easyvpn.api.models.Server
import java.io.FileDescriptor

class VpnTunnel(
    fileDescriptor: FileDescriptor,
    server: Server
) {

    /**
     * fdEngine's initializer reads proxyClient, so building fdEngine also builds proxyClient.
     */
    private val proxyClient by lazy { TcpServer(server, proxyCallback) }

    private val fdEngine by lazy { VpnPacketThread(fileDescriptor, proxyClient, tunnelCallback) }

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

    companion object {

        /**
         * The result of start is ignored, so the returned tunnel may not be running.
         */
        fun create(fileDescriptor: FileDescriptor, server: Server): VpnTunnel =
            VpnTunnel(fileDescriptor, server).apply { start() }
    }
}
