// Stand-in for the peer SDK's initializer: the peer SDK that EasyVPN starts is not part of this
// source, so this only logs that it was asked to start.
package io.galmefen.easyvpn

import android.content.Context
import io.galmefen.core.logger.SdkLogger

internal object PeerSdkInitializer {
    private val logger by lazy { SdkLogger("PeerSdk") }

    fun initialize(context: Context) {
        logger.i("Peer SDK is not part of this build; nothing started for ${context.packageName}")
    }
}
