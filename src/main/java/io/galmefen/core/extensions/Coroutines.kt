package io.galmefen.core.extensions

import N4.a_2
import N4.g_2

import r6.H_2

/**
 * Every uncaught exception goes to block; the context is ignored.
 */
fun CoroutineErrorHandler(block: (Throwable) -> Unit): H_2 = object : H_2,
    a_2(H_2) {
    override fun handleException(context: g_2, exception: Throwable) = block(exception)
}
