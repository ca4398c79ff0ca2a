/*
 * Caches one product's settings object in shared preferences beside a save timestamp, both under
 * keys built from the product id. saveSettings writes both values in one edit. loadSettings
 * returns the object only while the timestamp is under 30 seconds old, unless told to ignore its
 * age. clearSettingsTime drops just the timestamp, so the cache then counts as expired while the
 * object stays readable.
 */
package io.galmefen.core

import android.content.Context
import android.content.SharedPreferences
import io.galmefen.core.extensions.getObject
import io.galmefen.core.extensions.putObject
import io.galmefen.core.preferences.Preferences
import io.galmefen.core.products.ProductWithSettings
import java.util.Date
import java.util.concurrent.TimeUnit

class SettingsCache<T : Any>(private val appContext: Context, private val product: ProductWithSettings<T>) {

    private val settingsKey = "${product.id}_settings"
    private val settingsTimeKey = "${product.id}_settings_time"
    private val preferences by lazy { Preferences.default.get(appContext) }

    /**
     * A missing timestamp reads as 0, so a never-saved or cleared cache is always expired.
     */
    private val lastUpdated: Long
        get() = preferences.getLong(settingsTimeKey, 0)

    /**
     * Returns true if settings needs update
     */
    private val isExpired: Boolean
        get() {
            return Date().time - lastUpdated >= ttlMillis
        }

    // Applies the given changes to the preferences, reporting any failure in the result
    private fun edit(block: SharedPreferences.Editor.() -> Unit): Result<Unit> = runCatching {
        val editor = preferences.edit()
        editor.block()
        editor.apply()
    }

    fun saveSettings(settings: T): Boolean {
        // True only means the edit block ran without throwing, since apply() writes to disk in the
        // background.
        return edit { putObject(settingsKey, settings, product.settingsClass); putLong(settingsTimeKey, Date().time) }.isSuccess
    }

    private fun readSettings(): T? {
        return runCatching {
            preferences.getObject<T>(settingsKey, product.settingsClass)
        }.getOrNull()
    }

    fun loadSettings(ignoreExpire: Boolean): T? {
        // For example, settings saved 31 seconds ago give 31000 >= 30000 and yield null here.
        if (ignoreExpire.not() && isExpired) return null
        return runCatching { readSettings() }.getOrNull()
    }

    fun clearSettingsTime(){
        preferences.edit().run {
            remove(settingsTimeKey)
            apply()
        }
    }

    companion object {
        private val ttlMillis: Long = TimeUnit.SECONDS.toMillis(30)
    }
}
