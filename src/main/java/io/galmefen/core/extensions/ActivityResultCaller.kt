package io.galmefen.core.extensions

import android.content.Context

import androidx.activity.result.ActivityResultCaller

import androidx.fragment.app.Fragment

/**
 * Null when the receiver is neither a Context nor a Fragment.
 */
internal val ActivityResultCaller.context: Context?
    get() = when (this) {
        is Context -> this
        is Fragment -> context
        else -> null
    }
