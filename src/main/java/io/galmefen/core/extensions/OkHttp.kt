/*
 * asGalmefenClient adds the header interceptor, the authenticator and logging to a builder; build
 * applies a configuration block and then builds.
 */
package io.galmefen.core.extensions

import okhttp3.OkHttpClient

import androidx.annotation.Keep

import io.galmefen.core.Authenticator
import io.galmefen.core.HeadersInterceptor
import io.galmefen.core.HttpLogging

fun OkHttpClient.Builder.asGalmefenClient() = apply {
    addInterceptor(HeadersInterceptor())
    authenticator(Authenticator())
    // Application interceptors run in the order added, so logging sees each request after
    // HeadersInterceptor has handled it.
    addInterceptor(HttpLogging.client)
}

@Keep
fun OkHttpClient.Builder.build(block: OkHttpClient.Builder.() -> Unit) = this.apply(block).build()
