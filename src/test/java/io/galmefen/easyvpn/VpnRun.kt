package io.galmefen.easyvpn

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import io.galmefen.await
import io.galmefen.core.GalmefenCore
import io.galmefen.easyvpn.models.ConnectionSettings
import io.galmefen.easyvpn.models.NotificationSettings
import io.galmefen.easyvpn.services.VpnGatewayService
import io.galmefen.stubs.Backend
import io.galmefen.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the app's, the user's and Android's part around the SDK: an activity with a VpnManager,
 * the VPN consent, and the service's start as the application records it.
 */
class VpnRun(startSdk: Boolean = true) {
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java).create()
    val activity: ComponentActivity = activityController.get()
    val manager = VpnManager(activity)
    var service: ServiceController<VpnGatewayService>? = null

    init {
        activityController.start().resume()
        if (startSdk) startEasyVpn()
    }

    /**
     * EasyVPN starts once a JVM; a later test signs in again, so that the SDK holds its application.
     */
    private fun startEasyVpn() {
        Backend.shared
        if (EasyVPN.isInitialized) {
            await { GalmefenCore.initialize(activity, ACCOUNT, EasyVPN.PRODUCT) }
        } else {
            var done = false
            EasyVPN.initialize(activity, ACCOUNT) { done = true }
            waitUntil { done }
        }
    }

    /**
     * Connects, answering the consent, and delivers the service start; false when none was made.
     */
    fun connect(serverId: String, disconnectText: String? = null, grant: Boolean = true): Boolean {
        val settings = ConnectionSettings(NotificationSettings("Traffic is protected", disconnectText, "EasyVPN"), serverId)
        check(manager.connect(settings))
        return answerConsent(grant)
    }

    /**
     * Answers the consent that a connect launched and delivers the service start, if any.
     */
    fun answerConsent(grant: Boolean = true): Boolean {
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        return deliverStartedService()
    }

    fun deliverStartedService(): Boolean {
        val intent = shadowOf(activity.application).nextStartedService ?: return false
        deliver(intent)
        return true
    }

    fun deliver(intent: Intent) {
        val controller = service ?: Robolectric.buildService(VpnGatewayService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, 1)
        waitUntil { VpnGateway.state.value !is io.galmefen.easyvpn.models.VpnClientState.Connecting }
    }

    companion object {
        const val ACCOUNT = "account-vpn"
    }
}
