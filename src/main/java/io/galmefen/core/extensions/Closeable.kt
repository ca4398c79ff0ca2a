/*
 * Closes a resource, swallowing any Throwable, and reports whether close succeeded.
 */
package io.galmefen.core.extensions

import java.io.Closeable

fun Closeable.closeQuietly() = runCatching { close() }.isSuccess
