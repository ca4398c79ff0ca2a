package io.galmefen.core.extensions

import C6.z_2

import androidx.annotation.Keep

import io.galmefen.core.Authenticator
import io.galmefen.core.HeadersInterceptor
import io.galmefen.core.HttpLogging

/**
 * Returns this same builder after the three calls, so calls can chain.
 */
fun z_2.a_2.asGalmefenClient() = apply {
    a(HeadersInterceptor())
    b(Authenticator())
    a(HttpLogging.getClient())
}

@Keep
fun z_2.a_2.build(block: z_2.a_2.() -> Unit) = this.apply(block).c()
