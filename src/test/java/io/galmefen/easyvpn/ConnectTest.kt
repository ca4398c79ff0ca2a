/*
 * Drives whole VPN sessions through VpnRun and checks what VpnGateway and VpnGatewayService
 * expose: the observed states, the foreground notification, the interface recorded by
 * ShadowVpnServiceBuilder, socket bypass and the failure reasons. Each test connects through a
 * VpnManager, answers the consent and then delivers the service start by hand, so each state
 * change follows from an intent the test delivers. A disconnect, whether from the manager or from
 * the notification action, is also a started-service intent, and it must be delivered before the
 * gateway reports disconnected.
 */
package io.galmefen.easyvpn

import android.app.Notification
import android.os.ParcelFileDescriptor
import io.galmefen.core.GalmefenCore
import io.galmefen.core.net.VpnSocketFactory
import io.galmefen.core.okhttp.OkHttpFactory
import io.galmefen.easyvpn.models.TunnelingMode
import io.galmefen.easyvpn.models.VpnClientState
import io.galmefen.stubs.ShadowVpnServiceBuilder
import io.galmefen.easyvpn.services.VpnGatewayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Returns the builder shadow that was configured most recently; the !! throws if no interface
     * has been built yet.
     */
    private fun builtInterface(): ShadowVpnServiceBuilder = ShadowVpnServiceBuilder.last!!

    @Test
    fun connectShowsTheNotificationAndDisconnectStopsTheService() {
        val run = VpnRun()
        val states = mutableListOf<VpnClientState>()
        VpnGateway.state.observeForever { states += it }

        assertTrue(run.connect("de"))
        val service = run.service!!.get()
        // The first recorded entry is the state held when observation began, so the Connecting
        // step is expected at index 1.
        assertTrue(states[1] is VpnClientState.Connecting)
        assertSame(VpnClientState.Connected, VpnGateway.state.value)
        assertEquals("127.0.0.1", VpnGateway.ipAddress.value)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("EasyVPN", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Traffic is protected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Disconnect", notification.actions[0].title.toString())
        assertEquals(listOf("10.1.1.1/32"), builtInterface().addresses)
        assertEquals(listOf("0.0.0.0/0"), builtInterface().routes)
        assertEquals("de (EasyVPN)", builtInterface().session)
        // The MTU is not among the shadow's recorded fields, so it is read by reflection from the
        // real builder's mConfig; this run expects 1280.
        val config = ReflectionHelpers.getField<Any>(builtInterface().realBuilder, "mConfig")
        assertEquals(1280, ReflectionHelpers.getField<Int>(config, "mtu"))

        // Bypass sockets are protected through the running service.
        assertSame(service, GalmefenCore.vpnService)
        // The plain factory form returns a socket that is already bound, while the form that takes
        // a host and port is expected to throw UnsupportedOperationException.
        assertTrue(VpnSocketFactory.createSocket().isBound)
        assertTrue(runCatching { VpnSocketFactory.createSocket("127.0.0.1", 80) }.exceptionOrNull() is UnsupportedOperationException)
        assertSame(VpnSocketFactory, OkHttpFactory.bypass.socketFactory)

        // disconnect only queues a service intent; the gateway reports disconnected, the address
        // clears and the service stops itself only after that intent is delivered.
        assertTrue(run.manager.disconnect())
        assertTrue(run.deliverStartedService())
        assertTrue(VpnGateway.isDisconnected)
        assertNull(VpnGateway.ipAddress.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theInterfaceRoutesPerModeAndTheNotificationDisconnects() {
        val run = VpnRun()
        // Both modes below use the added apps: as allowed apps when only added apps are tunnelled,
        // and as disallowed apps when only the other apps are.
        EasyVPN.addApps(listOf("com.example.mail", "com.example.maps"))

        EasyVPN.setTunnelingMode(TunnelingMode.ONLY_ADDED_APPS)
        assertTrue(run.connect("us", disconnectText = "Stop"))
        assertEquals(listOf("com.example.mail", "com.example.maps"), builtInterface().allowedApps.sorted())
        assertTrue(builtInterface().disallowedApps.isEmpty())
        val config = ReflectionHelpers.getField<Any>(builtInterface().realBuilder, "mConfig")
        // In this mode the MTU is expected to stay at -1, unlike the 1280 seen in the first test.
        assertEquals(-1, ReflectionHelpers.getField<Int>(config, "mtu"))
        val action = shadowOf(run.service!!.get()).lastForegroundNotification.actions[0]
        assertEquals("Stop", action.title.toString())

        // Sending the notification action's PendingIntent queues the same kind of service start as
        // a manager disconnect, so it too has to be delivered.
        action.actionIntent.send()
        assertTrue(run.deliverStartedService())
        assertTrue(VpnGateway.isDisconnected)

        EasyVPN.setTunnelingMode(TunnelingMode.ONLY_NOT_ADDED_APPS)
        assertTrue(run.connect("us"))
        assertEquals(listOf("com.example.mail", "com.example.maps"), builtInterface().disallowedApps.sorted())
        assertTrue(builtInterface().allowedApps.isEmpty())
        assertEquals("us (EasyVPN)", builtInterface().session)
        run.manager.disconnect()
        run.deliverStartedService()
    }

    @Test
    fun destroyingTheServiceClosesTheInterface() {
        val run = VpnRun()
        assertTrue(run.connect("de"))
        // The service's open interface descriptor is read by reflection so that its validity can
        // be checked after destroy.
        val vpnInterface = ReflectionHelpers.getField<ParcelFileDescriptor>(run.service!!.get(), "vpnInterface")

        run.service!!.destroy()
        assertFalse(vpnInterface.fileDescriptor.valid())
        assertNull(VpnGateway.ipAddress.value)
    }

    @Test
    fun failuresEndDisconnectedWithAReason() {
        val run = VpnRun()

        // With consent refused, no service start is queued, so connect returns false and the
        // gateway stays disconnected.
        assertFalse(run.connect("de", grant = false))
        assertTrue(VpnGateway.isDisconnected)

        // Connect returns true for server zz because a service start is delivered; the failure
        // only shows in the resulting Disconnected state, which carries an HttpException.
        assertTrue(run.connect("zz"))
        val failed = VpnGateway.state.value as VpnClientState.Disconnected
        assertEquals("VPN could not be started", failed.reason)
        assertTrue(failed.error is HttpException)
        assertNull(VpnGateway.ipAddress.value)

        // An ACTION_CONNECT intent built from the action alone carries no connection settings and
        // ends disconnected with a reason of its own.
        run.deliver(VpnGateway.getIntent(run.activity, VpnGatewayService.ACTION_CONNECT))
        assertEquals("Connection settings unavailable", (VpnGateway.state.value as VpnClientState.Disconnected).reason)
    }
}
