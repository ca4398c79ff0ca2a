/*
 * Starts and stops the VPN for an activity or fragment. connect stores optional settings, then
 * uses VpnService.prepare to see whether user consent is needed. If it is, the system consent
 * screen is launched and the VPN connects only when that screen returns RESULT_OK. Otherwise it
 * connects at once through VpnGateway.
 */
package io.galmefen.easyvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.fragment.app.Fragment

import io.galmefen.easyvpn.models.ConnectionSettings

/**
 * A helper class to handle VPN connection/disconnection actions.
 */
@Keep
class VpnManager(private val caller: ActivityResultCaller) {
    /**
     * The result launcher is registered in the constructor, so the manager has to be built before
     * its caller is started, as registerForActivityResult requires.
     */
    private val launcher = caller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onVpnServiceResult(it) }

    private fun onVpnServiceResult(result: ActivityResult) {
        // If the user declines consent, no connection is attempted.
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        connectVpn()
    }

    private fun connectVpn(): Boolean {
        val context = context ?: return false
        return VpnGateway.connect(context)
    }

    /**
     * This is resolved on every call, so a fragment that is not attached yields null.
     */
    private val context: Context?
        get() {
            return when (val caller = caller) {
                is Context -> caller
                is Fragment -> caller.context
                else -> null
            }
        }

    fun connect(connectionSettings: ConnectionSettings? = null): Boolean {
        // Settings are stored even when connect later returns false for lack of a context.
        connectionSettings?.apply {
            VpnGateway.setConnectionSettings(this)
        }
        val context = context ?: return false
        val intent: Intent? = VpnService.prepare(context)
        if (intent != null) {
            launcher.launch(intent)
            // Here true only means the consent screen was launched, not that the VPN is connected.
            return true
        }
        return connectVpn()
    }

    fun disconnect(): Boolean {
        return VpnGateway.disconnect()
    }
}
