/*
 * Reads a Parcelable from a Bundle, with the typed lookup on Tiramisu and later and the deprecated
 * untyped lookup before that.
 */
package io.galmefen.core.extensions

import android.os.Build
import android.os.Bundle

inline fun <reified T> Bundle.getCompatParcelable(name: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(name, T::class.java)
    } else {
        @Suppress("DEPRECATION") getParcelable(name)
    }
