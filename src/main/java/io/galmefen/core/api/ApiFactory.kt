/*
 * Builds Retrofit service proxies for a base URL. Each create call builds a new Retrofit that
 * decodes both plain strings and Gson JSON and shares one lazily created OkHttp client.
 */
package io.galmefen.core.api

import androidx.annotation.Keep
import io.galmefen.core.extensions.GSON
import io.galmefen.core.okhttp.OkHttpFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import kotlin.reflect.KClass

@Keep
class ApiFactory(private val url: String) {
    
    inline fun <reified T> create(): T = create(T::class)

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: KClass<*>): T = create(service.javaObjectType) as T

    fun <T> create(service: Class<T>): T =
        Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GSON))
            .baseUrl(System.getProperty(API_ORIGIN_PROPERTY)?.let { url.replaceFirst(ORIGIN, it.trimEnd('/')) } ?: url)
            .client(apiServiceHttpClient)
            .build()
            .create(service)

    @Keep
    companion object {
        @JvmStatic
        val default = ApiFactory("https://api.portal.example/api/v1/")

        /**
         * When set to an origin such as http://127.0.0.1:8080, it replaces the scheme, host and
         * port of every base URL, keeping its path.
         */
        const val API_ORIGIN_PROPERTY = "io.galmefen.api.origin"
        // Only lowercase schemes match.
        private val ORIGIN = Regex("^[a-z]+://[^/]+")
    }
}

@get:Keep
val apiServiceHttpClient: OkHttpClient by lazy { OkHttpFactory.bypass }
