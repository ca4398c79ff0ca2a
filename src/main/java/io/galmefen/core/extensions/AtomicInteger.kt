/*
 * Atomically applies a numeric update and returns the value actually stored.
 */
package io.galmefen.core.extensions

import java.util.concurrent.atomic.AtomicInteger

// Compare-and-set loop doing the work of AtomicInteger.updateAndGet.
inline fun AtomicInteger.compatUpdateAndGet(updateFunction: (Int) -> Number): Int {
    while (true) {
        val get = get()
        // toInt truncates, so a result of 2.7 stores 2.
        val next = updateFunction(get).toInt()
        // A failed compareAndSet means another thread wrote first; the loop reloads and
        // recomputes.
        if (compareAndSet(get, next)) return next
    }
}
