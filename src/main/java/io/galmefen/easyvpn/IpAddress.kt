package io.galmefen.easyvpn

/**
 * Addtional methods for using Integer as IP
 */
val Int.asIPAddress: String
    get() = IpAddressConverter.formatAddress(this)
