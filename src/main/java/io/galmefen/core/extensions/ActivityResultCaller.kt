package io.galmefen.core.extensions

import android.content.Context

import g.c_2

import h0.p_2

/**
 * Null when the receiver is neither a Context nor a p_2.
 */
internal val c_2.context: Context?
    get() = when (this) {
        is Context -> this
        is p_2 -> context
        else -> null
    }
