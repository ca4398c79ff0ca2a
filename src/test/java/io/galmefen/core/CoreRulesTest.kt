/*
 * Checks core rules one at a time against Robolectric's shadows: log filtering and prefixes,
 * product registration and lookup, battery values, network detection, and the preference and
 * collection helpers. Each test sets up its own inputs through sticky broadcasts, shadowed system
 * services or a private preferences file, then reads the values back through the SDK.
 */
package io.galmefen.core

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import io.galmefen.core.api.models.AuthData
import io.galmefen.core.battery.BatteryPlugged
import io.galmefen.core.battery.BatteryStatus
import io.galmefen.core.extensions.getEnum
import io.galmefen.core.extensions.getObject
import io.galmefen.core.extensions.mapTry
import io.galmefen.core.extensions.putEnum
import io.galmefen.core.extensions.putObject
import io.galmefen.core.extensions.sha256
import io.galmefen.core.extensions.tryOrDefault
import io.galmefen.core.logger.SdkLogger
import io.galmefen.core.products.Product
import io.galmefen.core.utils.NetworkUtils
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import io.galmefen.core.battery.BatteryInfo as FallbackBatteryInfo

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun logsAreFilteredByLevelAndPrefixed() {
        NSLog.level = NSLog.Level.WARN
        // With the level at WARN, debug calls are dropped and the lazy form never runs its lambda,
        // which would throw.
        NSLog.d { error("not evaluated below the level") }
        NSLog.d("hidden")
        NSLog.w("shown")
        // SdkLogger prefixes the module in brackets and appends the cause's stack trace after a
        // newline.
        SdkLogger("Module").e("failed", IllegalStateException("cause"))

        val logs = ShadowLog.getLogsForTag("Galmefen").map { it.msg }
        assertEquals("shown", logs[0])
        assertTrue(logs[1].startsWith("[Module] failed\njava.lang.IllegalStateException: cause"))
        // Only the warning and the error reach the log.
        assertEquals(2, logs.size)
    }

    @Test
    fun productsAreUniqueAndResolvedByTagBeforePath() {
        val tagged = Product("tagged").also(Product::register)
        val pathed = Product("pathed").also(Product::register)
        // Registering a second product with an existing name fails.
        assertTrue(runCatching { Product.register(Product("tagged")) }.isFailure)

        val url = "http://127.0.0.1/api/pathed/items"
        // The path names pathed, but the String tag wins, so tagged is returned.
        assertSame(tagged, ProductResolver.resolveProduct(Request.Builder().url(url).tag(String::class.java, "tagged").build()))
        assertSame(pathed, ProductResolver.resolveProduct(Request.Builder().url(url).build()))
        // A URL matching no product by tag or path resolves to null.
        assertNull(ProductResolver.resolveProduct(Request.Builder().url("http://127.0.0.1/other").build()))
    }

    @Test
    fun batteryValuesComeFromTheManagerElseTheBroadcast() {
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryPlugged.USB.value)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryStatus.FULL.value)
        )
        val base = BatteryInfoBase(context)
        // The level is 50 * 100 / 200 = 25.
        assertEquals(25, base.level)
        assertEquals(BatteryPlugged.USB, base.plugged)
        assertEquals(BatteryStatus.FULL, base.status)
        assertNull(base.capacity)

        val manager = context.getSystemService(BatteryManager::class.java)
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000)
        val info = FallbackBatteryInfo(context)
        // The manager's capacity property becomes the level, and its charge counter becomes the
        // capacity.
        assertEquals(80, info.level)
        assertEquals(3000, info.capacity)
        assertEquals(BatteryPlugged.USB, info.plugged)
        // The manager has no status here, so the broadcast's is taken.
        assertEquals(BatteryStatus.FULL, info.status)
    }

    @Test
    fun networkUtilsSeeAVpnAndAMeteredNetwork() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // A network whose capabilities include the VPN transport is enough for isVpnConnected.
        val network = ShadowNetwork.newInstance(7)
        shadowOf(manager).addNetwork(network, manager.activeNetworkInfo)
        shadowOf(manager).setNetworkCapabilities(
            network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            }
        )
        assertTrue(NetworkUtils.isVpnConnected(context))

        val mobile = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED
        )
        // An active mobile network info counts as metered.
        shadowOf(manager).setActiveNetworkInfo(mobile)
        assertTrue(NetworkUtils.isActiveNetworkMetered(context))
    }

    @Test
    fun extensionHelpersFollowTheirRules() {
        val preferences = context.getSharedPreferences("rules", 0)
        // Raw strings are written beside the typed values so that unreadable entries can be read
        // back.
        preferences.edit().putObject("auth", AuthData("refresh", "token")).putEnum("status", BatteryStatus.FULL)
            .putString("broken", "{").putString("unknown", "LOST").commit()
        assertEquals(AuthData("refresh", "token"), preferences.getObject<AuthData>("auth"))
        // Unparsable JSON reads as null instead of throwing.
        assertNull(preferences.getObject<AuthData>("broken"))
        assertEquals(BatteryStatus.FULL, preferences.getEnum<BatteryStatus>("status"))
        // A stored name that matches no constant gives the default.
        assertEquals(BatteryStatus.CHARGING, preferences.getEnum("unknown", BatteryStatus.CHARGING))

        // sha256 gives the digest as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".sha256)
        // On a list, mapTry drops elements whose mapping throws, so 10 / 0 is left out.
        assertEquals(listOf(10, 5), listOf(1, 0, 2).mapTry { 10 / it })
        // On a sequence, the failing element stays in its place as null.
        assertEquals(listOf(10, null, 5), sequenceOf(1, 0, 2).mapTry { 10 / it }.toList())
        // tryOrDefault returns the default when the block throws.
        assertEquals(7, tryOrDefault(7) { error("failed") })
    }
}
