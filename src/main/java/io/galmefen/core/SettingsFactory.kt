/*
 * Resolves a product's settings by trying a fresh cached copy first, then the network, then a
 * cached copy of any age, and writes each successful network result back into the cache.
 */
package io.galmefen.core

import android.content.Context
import io.galmefen.core.extensions.GSON
import io.galmefen.core.extensions.fromJson
import io.galmefen.core.products.ProductWithSettings

class SettingsFactory<T : Any>(private val appContext: Context, private val product: ProductWithSettings<T>) {

    private val cache by lazy { SettingsCache(appContext, product) }

    /**
     * Passing true skips the cache's age check.
     */
    fun fetchCachedSettings(expired: Boolean = false): T? {
        NSLog.d("Fetching settings from cache... (expired = $expired)")
        return cache.loadSettings(expired).also { if (it == null) NSLog.d("Settings not available in cache") }
    }

    suspend fun fetchFromNetwork(): T? {
        NSLog.d("Fetching settings from network...")
        return runCatching {
            GSON.fromJson(AuthApiProvider.api.fetchSettings(product.id), product.settingsClass)
        }.onFailure {
            NSLog.e("Failed to fetch settings from network", it)
        }.onSuccess {
            cache.saveSettings(it)
        }.getOrNull()
    }

    suspend fun fetch(): T? = runCatching {
        // The stale copy is read only after the network call fails or yields null, so callers
        // without a connection still get the last saved settings.
        fetchCachedSettings() ?: (fetchFromNetwork() ?: fetchCachedSettings(true))
    }.getOrNull()
}
