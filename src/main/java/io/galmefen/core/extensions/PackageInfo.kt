/*
 * True when the app's ApplicationInfo has FLAG_DEBUGGABLE set.
 */
package io.galmefen.core.extensions

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

val PackageInfo.isDebug get() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
