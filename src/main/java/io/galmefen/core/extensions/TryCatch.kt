/*
 * Each helper runs an action in runCatching, turning any thrown Throwable into a default, null, or
 * false.
 */
package io.galmefen.core.extensions

inline fun <T> tryOrDefault(defaultValue: T, action: () -> T): T =
    runCatching(action).getOrDefault(defaultValue)

inline fun <T: Any> tryOrNull(action: () -> T?): T? =
    runCatching(action).getOrNull()

inline fun tryQuietly(action: () -> Unit): Boolean =
    runCatching(action).isSuccess
