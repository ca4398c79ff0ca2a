package io.galmefen.easyvpn

/**
 * @suppress
 */
internal class EasyVpnStub
