/*
 * Keeps the set of selected app package names and the tunneling mode in a SharedPreferences file
 * obtained lazily from the application context. Both values are read fresh from preferences on
 * every access. The add and remove methods read the current set, change a copy and write it back
 * with apply, so the write reaches disk asynchronously.
 */
package io.galmefen.easyvpn.bases

import android.content.SharedPreferences
import androidx.annotation.Keep
import io.galmefen.core.extensions.putEnum
import io.galmefen.core.extensions.requireApplicationContext
import io.galmefen.core.preferences.Preferences
import io.galmefen.easyvpn.models.TunnelingMode
import io.galmefen.easyvpn.easyVpnPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

@Keep
abstract class VpnApiController {

    /**
     * Created on first use; MainScope dispatches on the main thread, so coroutines started by
     * subclasses resume there.
     */
    val coroutineScope: CoroutineScope by lazy { MainScope() }

    private val preferences: SharedPreferences by lazy {
        Preferences.easyVpnPreferences.get(requireApplicationContext())
    }

    val appList: Set<String>
        get() {
            return preferences.getStringSet(KEY_APPS, null)
                    ?: emptySet()
        }

    val tunnelingMode: TunnelingMode
        get() {
            // A stored name that matches no constant makes valueOf throw; that case and a missing
            // value both fall back to KILL_SWITCH.
            return try {
                preferences.getString(KEY_TUNNELING_MODE, null)
                        ?.let { TunnelingMode.valueOf(it) }
            } catch (e: Throwable) {
                null
            } ?: TunnelingMode.KILL_SWITCH
        }

    fun addApp(packageName: String) {
        addApps(setOf(packageName))
    }

    fun addApps(elements: Collection<String>) {
        preferences.edit()
            .also {
                // The set is copied first because SharedPreferences does not allow changing the
                // instance returned by getStringSet.
                it.putStringSet(KEY_APPS, appList.toMutableSet()
                    .also { set -> set.addAll(elements) })
            }.apply()
    }

    fun removeApp(packageName: String) {
        removeApps(setOf(packageName))
    }

    fun removeApps(elements: Collection<String>) {
        preferences.edit()
            .also {
                it.putStringSet(KEY_APPS, appList.toMutableSet()
                    .also { set -> set.removeAll(elements.toSet()) })
            }.apply()
    }

    fun setTunnelingMode(mode: TunnelingMode) {
        preferences.edit()
            .also {
                it.putEnum(KEY_TUNNELING_MODE, mode)
            }.apply()
    }

    companion object {
        private const val KEY_APPS = "apps"
        private const val KEY_TUNNELING_MODE = "tunneling_mode"
    }

}
