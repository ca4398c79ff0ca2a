package io.galmefen.core.api

import androidx.annotation.Keep
import io.galmefen.core.okhttp.OkHttpFactory
import okhttp3.OkHttpClient

/**
 * Every service created by ApiFactory shares this one client, built on first access.
 */
@get:Keep
val apiServiceHttpClient: OkHttpClient by lazy { OkHttpFactory.bypass }
