/*
 * Maps while absorbing failures: collections drop failed elements, while sequences lazily yield
 * null for them.
 */
package io.galmefen.core.extensions

inline fun <T, R> Collection<T>.mapTry(block: (T) -> R) = mapNotNull {
    runCatching { block(it) }.getOrNull()
}

inline fun <T, R> Sequence<T>.mapTry(crossinline block: (T) -> R) = map {
    runCatching { block(it) }.getOrNull()
}
