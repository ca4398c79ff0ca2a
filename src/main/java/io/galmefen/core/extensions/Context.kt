/*
 * Context helpers for reading the global application context, package info and typed system
 * services, showing toasts, and telling whether code runs in the app's main process. Process
 * detection finds the running process entry whose pid matches this one and checks its name with
 * isMain.
 */
package io.galmefen.core.extensions

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.widget.Toast

import io.galmefen.core.GalmefenCore
import io.galmefen.core.preferences.Preferences

val applicationContext: Context? get() = GalmefenCore.context

/**
 * Flags 0 requests the base PackageInfo; null if the package manager throws.
 */
val Context.packageInfo: PackageInfo? get() = getPackageInfo(0)

fun Context.getPackageInfo(flags: Int) = runCatching {
    packageManager.getPackageInfo(packageName, flags)
}.getOrNull()

/**
 * Both overloads show the toast at once and return the Toast.
 */
fun Context.toast(resId: Int, length: Int = Toast.LENGTH_LONG) = Toast.makeText(this, resId, length).apply { show() }
fun Context.toast(message: CharSequence, length: Int = Toast.LENGTH_LONG) = Toast.makeText(this, message, length).apply { show() }

/**
 * Null when the service is missing, runningAppProcesses is null, or no entry has this pid.
 */
internal fun Context.getCurrentProcess() = getService<ActivityManager>(Context.ACTIVITY_SERVICE)?.runningAppProcesses?.find {
    it.pid == android.os.Process.myPid()
}

internal val Context.preferences: SharedPreferences get() = Preferences.default.get(this)

/**
 * Null when getSystemService returns null or the service isn't of type T.
 */
inline fun <reified T> Context.getService(name: String) = getSystemService(name) as? T

/**
 * Any failed lookup yields true, so unknown cases are treated as the main process.
 */
internal fun Context.isMainProcess() = getCurrentProcess()?.isMain(this) ?: true

/**
 * Throws IllegalArgumentException until GalmefenCore.context is set.
 */
internal fun requireApplicationContext() = requireNotNull(applicationContext) {
    "Galmefen Core is not initialized yet. " +
            "Did you forget to call .initialize()?"
}
