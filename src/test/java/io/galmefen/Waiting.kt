package io.galmefen

import android.os.Looper
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [condition] holds, for ten seconds at most.
 */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Runs [block] on the main dispatcher and waits for its result, rethrowing its failure.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T = MainScope().async { block() }.let { deferred: Deferred<T> ->
    waitUntil { deferred.isCompleted }
    deferred.getCompletionExceptionOrNull()?.let { throw it }
    deferred.getCompleted()
}
