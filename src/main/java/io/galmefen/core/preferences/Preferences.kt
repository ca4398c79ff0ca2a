/*
 * Wraps one private SharedPreferences file by name and offers a shared default instance.
 */
package io.galmefen.core.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep

@Keep
class Preferences(val name: String) {
    @Keep
    companion object {
        @JvmStatic
        val default = Preferences("io.galmefen.core")
    }

    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun edit(context: Context, f: SharedPreferences.Editor.() -> Unit) {
        val editor = get(context).edit()
        editor.f()
        // apply() updates the in-memory values at once and writes to disk in the background.
        editor.apply()
    }
}
