/*
 * Builds a CoroutineExceptionHandler from a lambda; it registers under the
 * CoroutineExceptionHandler key, so uncaught exceptions in that context go to block, and the
 * context argument is ignored.
 */
package io.galmefen.core.extensions

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

fun CoroutineErrorHandler(block: (Throwable) -> Unit): CoroutineExceptionHandler = object : CoroutineExceptionHandler,
    AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) = block(exception)
}
