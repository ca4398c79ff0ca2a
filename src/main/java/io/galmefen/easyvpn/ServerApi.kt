/*
 * Retrofit interface, relative to the easyvpn factory's base URL: getServers fetches summaries,
 * and getServer fetches one server by id.
 */
package io.galmefen.easyvpn

import io.galmefen.easyvpn.api.models.Server
import io.galmefen.easyvpn.api.models.ServerSummary
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * @suppress
 */
internal interface ServerApi {
    @GET("servers")
    suspend fun getServers(): List<ServerSummary>

    @GET("servers/{id}")
    suspend fun getServer(@Path("id") id: String): Server
}
