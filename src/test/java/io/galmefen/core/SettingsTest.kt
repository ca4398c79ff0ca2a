/*
 * Checks the order in which SettingsFactory.fetch picks its source: a fresh cached copy first,
 * then the network, then a cached copy that is no longer fresh. SettingsCache writes and ages the
 * stored settings directly, and closing the stub Backend makes the network path fail.
 */
package io.galmefen.core

import android.app.Application
import io.galmefen.await
import io.galmefen.core.products.ProductWithSettings
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun settingsComeFromAFreshCacheElseTheNetworkElseAStaleCache() {
        val backend = Backend().pointSdkHere()
        val product = ProductWithSettings("easyvpn", SdkSettings::class).also(GalmefenCore::register)
        assertTrue(await { GalmefenCore.initialize(context, "account-3", product) })
        val factory = SettingsFactory(context, product)
        val cache = SettingsCache(context, product)
        // Right after initialize nothing is cached, so the first fetch must go to the network,
        // which also fills the cache as the next assertion checks.
        assertNull(product.getSettingsFromCache(context))

        val fromNetwork = await { factory.fetch() }
        assertEquals("account-3", fromNetwork?.account)
        assertEquals("account-3", product.getSettingsFromCache(context)?.account)

        cache.saveSettings(fromNetwork!!.copy(account = "cached"))
        // Freshly saved settings count as fresh, so fetch returns them without asking the network.
        assertEquals("cached", await { factory.fetch() }?.account)

        // Clearing the saved time keeps the settings stored but no longer fresh:
        // getSettingsFromCache returns null and fetch goes back to the network.
        cache.clearSettingsTime()
        assertNull(product.getSettingsFromCache(context))
        assertEquals("account-3", await { factory.fetch() }?.account)

        cache.saveSettings(fromNetwork.copy(account = "stale"))
        cache.clearSettingsTime()
        // With the backend closed and only stale settings stored, fetch and getSettings fall back
        // to them, while fetchFromNetwork alone yields null.
        backend.close()
        assertEquals("stale", await { factory.fetch() }?.account)
        assertNull(await { factory.fetchFromNetwork() })
        assertEquals("stale", await { product.getSettings(context) }?.account)
    }
}
