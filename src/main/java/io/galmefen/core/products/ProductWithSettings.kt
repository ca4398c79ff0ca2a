/*
 * Adds a settings object of a given class to a product. It is loaded through SettingsFactory and
 * kept in memory.
 */
package io.galmefen.core.products

import android.content.Context
import androidx.annotation.Keep
import io.galmefen.core.SettingsFactory
import kotlin.reflect.KClass

@Keep
open class ProductWithSettings<T : Any>(
    id: String,
    val settingsClass: KClass<T>,
) : Product(id) {
    var settings: T? = null
        private set

    suspend fun getSettings(context: Context, forceNetwork: Boolean = false): T? {
        // Once settings is non-null, later calls return it without fetching, even with
        // forceNetwork. A null fetch leaves it null, so the next call tries again.
        if (settings == null) {
            settings = SettingsFactory<T>(context, this)
                .run { if (forceNetwork) fetchFromNetwork() else fetch() }
                ?: settings
        }
        return settings
    }

    /**
     * Never assigns settings, so the in-memory copy stays as it was.
     */
    fun getSettingsFromCache(context: Context) =
        SettingsFactory<T>(context, this).fetchCachedSettings(false)
}
