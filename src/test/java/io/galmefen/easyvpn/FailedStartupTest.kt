/*
 * Checks that initialize with an account the backend refuses reports false to its listener and
 * leaves the SDK unavailable, and that calls made in that state fail with an EasyVPN unavailable
 * message.
 */
package io.galmefen.easyvpn

import android.app.Application
import org.robolectric.RuntimeEnvironment
import io.galmefen.await
import io.galmefen.stubs.Backend
import io.galmefen.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FailedStartupTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aRefusedSignInReportsUnavailable() {
        // Read only so that the shared stub backend exists before the SDK signs in.
        Backend.shared
        val results = mutableListOf<Boolean>()

        // A blank account id is expected to be refused; the listener runs asynchronously, so the
        // test waits until it has been called.
        EasyVPN.initialize(context, " ") { results += it }
        waitUntil { results.isNotEmpty() }

        assertEquals(listOf(false), results)
        assertFalse(EasyVPN.isAvailable())
        assertFalse(EasyVPN.isReady)
        val error = runCatching { await { EasyVPN.getServerList() } }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().startsWith("EasyVPN unavailable"))

        // A later initialize tries again and calls its listener.
        EasyVPN.initialize(context, "account-1") { results += it }
        waitUntil { results.size == 2 }
        assertEquals(listOf(false, true), results)
    }
}
