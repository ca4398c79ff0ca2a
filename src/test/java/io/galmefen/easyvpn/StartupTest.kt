/*
 * Checks a successful EasyVPN.initialize from start to end against the shared stub backend: the
 * state flags before and after, the account id and auth token it stores, the loaded settings, and
 * how later initialize calls behave.
 */
package io.galmefen.easyvpn

import android.app.Application
import org.robolectric.RuntimeEnvironment
import io.galmefen.await
import io.galmefen.core.NSSettings
import io.galmefen.stubs.Backend
import io.galmefen.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun initializeSignsInAndLoadsSettings() {
        Backend.shared
        assertFalse(EasyVPN.isAvailable())
        // Before initialization the server list call is expected to fail.
        assertTrue(runCatching { await { EasyVPN.getServerList() } }.isFailure)
        val results = mutableListOf<Boolean>()

        EasyVPN.initialize(context, "account-1") { results += it }
        // initialize returns before sign-in completes, so isInitializing is true here and the test
        // waits for the listener.
        assertTrue(EasyVPN.isInitializing)
        waitUntil { results.isNotEmpty() }

        assertEquals(listOf(true), results)
        assertTrue(EasyVPN.isReady && EasyVPN.isInitialized && !EasyVPN.isInitializing)
        assertTrue(EasyVPN.isAvailable())
        assertEquals("account-1", NSSettings.getAccountId(context))
        assertNotNull(NSSettings.getAuthResponse(context, EasyVPN.PRODUCT).token)
        assertEquals("account-1", EasyVPN.PRODUCT.settings?.account)
        assertEquals("2.1.0-beta03", EasyVPN.version)

        // Later callers are answered at once, and the coroutine forms return.
        EasyVPN.initialize(context, "account-1") { results += it }
        // No wait is needed here, because once the SDK is ready the listener is expected to run
        // before initialize returns.
        assertEquals(listOf(true, true), results)
        await { EasyVPN.Coroutines.initialize(context, "account-1") }
        await { EasyVPN.Coroutines.wait() }
    }
}
