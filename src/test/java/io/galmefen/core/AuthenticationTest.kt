/*
 * Signs accounts in through GalmefenCore.initialize against the shared backend and checks the
 * stored auth data afterwards. One test makes tokens stale and expects the next API call to renew
 * both tokens and still succeed. Another revokes refresh tokens and expects the call to fail with
 * the tokens cleared. The last checks the headers each product gets, and that logging hides the
 * token.
 */
package io.galmefen.core

import android.app.Application
import android.util.Log
import io.galmefen.await
import io.galmefen.core.extensions.asGalmefenClient
import io.galmefen.core.products.Product
import io.galmefen.stubs.Backend
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Fails the test unless initialize returns true; every test signs in a different account with
     * the one registered product.
     */
    private fun signIn(account: String): Product {
        assertTrue(await { GalmefenCore.initialize(context, account, product) })
        return product
    }

    @Test
    fun aStaleTokenIsRenewedAndTheCallRetried() {
        val backend = Backend.shared
        val product = signIn("account-4")
        val first = NSSettings.getAuthResponse(context, product)
        backend.makeTokensStale()

        // The call succeeds only after a renewal and retry, and the body names the signed-in
        // account.
        assertTrue(await { AuthApiProvider.api.fetchSettings("easyvpn") }.contains("\"account-4\""))
        val renewed = NSSettings.getAuthResponse(context, product)
        assertNotEquals(first.token, renewed.token)
        assertNotEquals(first.refreshToken, renewed.refreshToken)
    }

    @Test
    fun aFailedRenewalClearsAllButTheAccountId() {
        val backend = Backend.shared
        val product = signIn("account-5")
        backend.revokeRefreshTokens()

        assertTrue(runCatching { await { AuthApiProvider.api.fetchSettings("easyvpn") } }.isFailure)
        assertNull(NSSettings.getAuthResponse(context, product).token)
        assertNull(NSSettings.getAuthResponse(context, product).refreshToken)
        // Only the account ID survives. Because isAvailable checks for a token, the product is no
        // longer available.
        assertEquals("account-5", NSSettings.getAccountId(context))
        assertFalse(GalmefenCore.isAvailable(context, product))
    }

    @Test
    fun headersCarryTokenAppAndSdkAndTheLogRedactsTheToken() {
        Backend.shared
        val product = signIn("account-6")
        val token = NSSettings.getAuthResponse(context, product).token!!
        ShadowLog.setLoggable("Galmefen", Log.VERBOSE)
        val seen = mutableListOf<Request>()
        // The recording interceptor answers every request with a 200 and body {}, so nothing
        // reaches the network.
        val client = OkHttpClient.Builder().asGalmefenClient().addInterceptor { chain ->
            seen += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }.build()
        fun call(url: String, tag: String?) =
            client.newCall(Request.Builder().url(url).tag(String::class.java, tag).build()).execute().close()

        call("http://127.0.0.1/api/v1/sdk/easyvpn/servers", null)
        // The untokened product is registered but never signed in, so this tagged request gets no
        // product token yet still carries the app headers.
        call("http://127.0.0.1/api/v1/sdk/settings", "untokened")

        val headers = seen[0].headers
        assertEquals(token, headers["x-product-token"])
        assertEquals(context.packageName, headers["x-galmefen-app-id"])
        assertEquals("2.1.0", headers["x-galmefen-app-version-name"])
        // This is the same version string that createAuthRequest sends as the SDK version.
        assertEquals("2.1.0-beta12", headers["x-galmefen-core-version"])
        assertEquals("release", headers["x-galmefen-core-build-type"])
        assertNull(seen[1].headers["x-product-token"])
        assertEquals(context.packageName, seen[1].headers["x-galmefen-app-id"])
        val logs = ShadowLog.getLogsForTag("Galmefen").map { it.msg }
        assertTrue(logs.any { it.startsWith("x-product-token: ") })
        // The token header is logged, but never with the token's value.
        assertTrue(logs.none { it.contains(token) })
    }

    companion object {
        /**
         * Registered once per class load, since a second register of the same name fails.
         */
        private val product = Product("easyvpn").also(GalmefenCore::register)

        init {
            Product.register(Product("untokened"))
        }
    }
}
