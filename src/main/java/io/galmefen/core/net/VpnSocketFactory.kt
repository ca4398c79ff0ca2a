/*
 * Gives OkHttp unconnected sockets and, when a VPN service can be read, protects them so their
 * traffic bypasses the tunnel. Every connecting overload throws, so the caller must connect the
 * socket itself.
 */
package io.galmefen.core.net

import android.net.VpnService
import androidx.annotation.Keep
import io.galmefen.core.GalmefenCore
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

@Keep
object VpnSocketFactory : SocketFactory() {
    override fun createSocket(host: String, port: Int) = unsupported()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
        unsupported()

    override fun createSocket(host: InetAddress, port: Int) = unsupported()

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ) = unsupported()

    // Protected sockets are routed outside the VPN tunnel.
    override fun createSocket() = Socket().also { socket ->
        getService()?.let {
            // The socket is bound to port 0, so the system picks a local port, before protect() is
            // applied.
            socket.bind(InetSocketAddress(0))
            it.protect(socket)
        }
    }

    /**
     * Any exception while reading the service becomes null, and createSocket then returns a plain,
     * unprotected socket.
     */
    private fun getService(): VpnService? = runCatching { GalmefenCore.vpnService }.getOrNull()

    private fun unsupported(): Nothing =
        throw UnsupportedOperationException("This factory can only create unconnected sockets for OkHttp")
}
