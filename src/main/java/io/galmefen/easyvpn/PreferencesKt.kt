package io.galmefen.easyvpn

import android.content.Context
import android.content.SharedPreferences
import io.galmefen.core.preferences.Preferences

/**
 * @suppress
 */
val Context.preferences: SharedPreferences
    get() = Preferences.easyVpnPreferences.get(this)
