/*
 * Reports whether a VPN seems connected and whether the active network is metered. The VPN check
 * first asks ConnectivityManager for a network with the VPN transport and only then scans network
 * interfaces by name. The ConnectivityManager lookups turn any failure into false.
 */
package io.galmefen.core.utils

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.annotation.Keep
import androidx.core.net.ConnectivityManagerCompat

import java.net.NetworkInterface

@Keep
object NetworkUtils {
    /**
     * Tries to detect whether VPN is currently connected
     */
    fun isVpnConnected(context: Context): Boolean {
        // The interface scan runs only when the transport check returns false.
        return hasVpnTransport(context) || hasVpnInterface()
    }

    /**
     * Tries to detect VPN using the names of the network interfaces that are up
     */
    private fun hasVpnInterface(): Boolean {
        // Only interfaces that are up count, so a down "tun0" is skipped while an up "tun0" or
        // "ppp1" matches.
        return NetworkInterface.getNetworkInterfaces()
            .iterator()
            .asSequence()
            .filter { it.isUp }
            .any { ni ->
                ni.name.startsWith("ppp")
                        || ni.name.startsWith("pptp")
                        || ni.name.startsWith("tun")
            }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun hasVpnTransport(context: Context): Boolean {
        return runCatching {
            val connectivityManager =
                requireNotNull(context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            // This return leaves hasVpnTransport directly with the result of any, while a missing
            // service or thrown exception still ends in getOrDefault(false).
            return connectivityManager.allNetworks.any { network ->
                connectivityManager.getNetworkCapabilities(network)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)
    }

    fun isActiveNetworkMetered(context: Context): Boolean {
        return runCatching {
            val connectivityManager =
                requireNotNull(context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            // A missing service or an error is reported as not metered.
            ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)
        }.getOrDefault(false)
    }
}
