/*
 * Flags an interface as VPN when its name contains ppp, pptp or tun.
 */
package io.galmefen.core.extensions

import java.net.NetworkInterface

val NetworkInterface.isVpn get() = with(name) {
    contains("ppp") || contains("pptp") || contains("tun")
}
