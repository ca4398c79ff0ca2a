package io.galmefen.easyvpn

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import io.galmefen.easyvpn.bases.VpnApiController
import io.galmefen.easyvpn.models.TunnelingMode
import io.galmefen.easyvpn.services.VpnGatewayService

/**
 * Throws on the first unknown package; packages before it stay added.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun VpnService.Builder.addAllowedApps(packages: Collection<String>): VpnService.Builder = apply {
    packages.forEach { addAllowedApplication(it) }
}

@Throws(PackageManager.NameNotFoundException::class)
fun VpnService.Builder.addDisallowedApps(packages: Collection<String>): VpnService.Builder = apply {
    packages.forEach { addDisallowedApplication(it) }
}

private fun VpnService.Builder.applyDefaults() {
    allowFamily(OsConstants.AF_INET)
    allowFamily(OsConstants.AF_INET6)
    // 1280 is the minimum IPv6 MTU.
    setMtu(1280)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        setMetered(false)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Null makes the VPN follow the system default network.
        setUnderlyingNetworks(null)
    }
}

@Throws(PackageManager.NameNotFoundException::class)
fun VpnService.establishVpn(sessionTitle: String): ParcelFileDescriptor? {
    val builder = Builder().apply {
        addAddress(VpnGatewayService.VPN_ADDRESS, 32)
        addRoute("0.0.0.0", 0)
        setBlocking(true)
        setSession(sessionTitle)
    }

    val controller: VpnApiController = EasyVPN
    with(builder) {
        // Only one app list is applied, since the Builder forbids mixing allowed and disallowed
        // apps. Other modes route every app.
        when (controller.tunnelingMode) {
            TunnelingMode.KILL_SWITCH -> applyDefaults()
            TunnelingMode.ONLY_ADDED_APPS -> addAllowedApps(controller.appList)
            TunnelingMode.ONLY_NOT_ADDED_APPS -> addDisallowedApps(controller.appList)
            else -> Unit
        }
    }

    // Returns null when the app is not prepared as the VPN.
    return builder.establish()
}
