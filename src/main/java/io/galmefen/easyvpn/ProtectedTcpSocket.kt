package io.galmefen.easyvpn

import io.galmefen.easyvpn.services.VpnGatewayService
import java.net.Socket

class ProtectedTcpSocket(listener: TcpClient.Listener) : TcpClient(listener) {
    override fun onConnected(socket: Socket) {
        super.onConnected(socket)
        // Exempts the proxy socket from the VPN so its traffic does not loop into the tunnel;
        // skipped when no service instance exists.
        VpnGatewayService.getService()?.protect(socket)
    }
}
