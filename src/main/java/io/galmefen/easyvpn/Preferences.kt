/*
 * Gives EasyVPN one shared preferences file, named io.galmefen.easyvpn and built lazily, reachable
 * from any Context or from the Preferences companion.
 */
package io.galmefen.easyvpn

import android.content.Context
import android.content.SharedPreferences
import io.galmefen.core.preferences.Preferences

/**
 * @suppress
 */
val Context.preferences: SharedPreferences
    get() = Preferences.easyVpnPreferences.get(this)

/**
 * The easyvpn preferences file, created on first use.
 */
private val easyVpnPreferencesFile: Preferences by lazy {
    Preferences("io.galmefen.easyvpn")
}

val Preferences.Companion.easyVpnPreferences: Preferences
    get() = easyVpnPreferencesFile
