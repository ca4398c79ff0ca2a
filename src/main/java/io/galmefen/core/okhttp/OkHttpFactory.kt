/*
 * Builds OkHttp clients. Bypass clients apply asGalmefenClient() and VpnSocketFactory before the
 * caller's block, so the block can still override them.
 */
package io.galmefen.core.okhttp

import okhttp3.OkHttpClient
import io.galmefen.core.extensions.asGalmefenClient
import io.galmefen.core.net.VpnSocketFactory
import androidx.annotation.Keep

@Keep
object OkHttpFactory {
    fun bypass(block: OkHttpClient.Builder.() -> Unit): OkHttpClient =
        OkHttpClient.Builder()
            .asGalmefenClient()
            .socketFactory(VpnSocketFactory)
            .apply(block)
            .build()

    /**
     * Each read of bypass or default builds a new client.
     */
    val bypass: OkHttpClient
        get() = bypass {}

    val default: OkHttpClient
        get() = OkHttpClient()
}
