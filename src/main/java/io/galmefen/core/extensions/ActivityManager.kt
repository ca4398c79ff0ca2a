/*
 * A process counts as main when its name is null, empty or the package name.
 */
package io.galmefen.core.extensions

import android.app.ActivityManager
import android.content.Context

internal fun ActivityManager.RunningAppProcessInfo.isMain(context: Context) =
    processName.isNullOrEmpty() || processName == context.packageName
