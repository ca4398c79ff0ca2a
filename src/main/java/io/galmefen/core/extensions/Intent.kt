/*
 * Reads a Parcelable extra, typed on Tiramisu and later; null when the intent has no extras.
 */
package io.galmefen.core.extensions

import android.content.Intent
import android.os.Build

inline fun <reified T> Intent.getCompatParcelableExtra(name: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        extras?.getParcelable(name, T::class.java)
    } else {
        @Suppress("DEPRECATION") extras?.getParcelable(name)
    }
