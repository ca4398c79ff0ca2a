package io.galmefen.easyvpn

/**
 * One app connection, keyed by the app's local port: where it was going and what it has sent.
 */
class NatSession(
    val localPort: Int,
    val remoteIp: Int,
    val remotePort: Int
) {
    var remoteHost: String? = null
    var lastNanoTime: Long = 0
    var packetSent: Int = 0
    var bytesSent: Int = 0
}
