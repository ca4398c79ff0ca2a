/*
 * A sealed set of VPN client states: connected, connecting, or disconnected with an optional
 * reason and error.
 */
package io.galmefen.easyvpn.models

import androidx.annotation.Keep

@Keep
sealed class VpnClientState {
    @Keep
    object Connected : VpnClientState()

    @Keep
    object Connecting : VpnClientState()

    @Keep
    class Disconnected(val reason: String? = null, val error: Throwable? = null) : VpnClientState()
}
