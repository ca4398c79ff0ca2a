/*
 * Checks the EasyVPN calls that read from the stub backend and the split-tunnelling state kept in
 * preferences. The blocking and Async forms of each call are expected to give equal results, and
 * the app list behaves as a set.
 */
package io.galmefen.easyvpn

import io.galmefen.await
import io.galmefen.core.preferences.Preferences
import io.galmefen.easyvpn.api.models.ServerSummary
import io.galmefen.easyvpn.models.TunnelingMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EasyVpnApiTest {
    @Test
    fun serverListAndSettingsComeFromTheBackend() {
        val run = VpnRun()
        val servers = listOf(ServerSummary("de", 0.25f, 40, 120), ServerSummary("us", 0.5f, 95, null))

        assertEquals(servers, await { EasyVPN.getServerList() })
        assertEquals(servers, await { EasyVPN.getServerListAsync().await() })
        assertEquals(VpnRun.ACCOUNT, await { EasyVPN.reloadSettings(run.activity) }.account)
        assertEquals(VpnRun.ACCOUNT, await { EasyVPN.reloadSettingsAsync(run.activity).await() }.account)
    }

    @Test
    fun splitTunnellingAppsAndModePersist() {
        val run = VpnRun()
        assertEquals(TunnelingMode.KILL_SWITCH, EasyVPN.tunnelingMode)

        EasyVPN.addApp("a")
        // The duplicate a is not added twice, and removing b leaves exactly a and c.
        EasyVPN.addApps(listOf("b", "c", "a"))
        EasyVPN.removeApp("b")
        assertEquals(setOf("a", "c"), EasyVPN.appList)
        EasyVPN.removeApps(listOf("a", "c"))
        assertEquals(emptySet<String>(), EasyVPN.appList)

        EasyVPN.setTunnelingMode(TunnelingMode.ONLY_ADDED_APPS)
        assertEquals(TunnelingMode.ONLY_ADDED_APPS, EasyVPN.tunnelingMode)
        // An unknown stored mode name makes tunnelingMode fall back to KILL_SWITCH, the value seen
        // before any mode was set; commit writes it before the read.
        Preferences.easyVpnPreferences.get(run.activity).edit().putString("tunneling_mode", "LOST").commit()
        assertEquals(TunnelingMode.KILL_SWITCH, EasyVPN.tunnelingMode)
    }
}
