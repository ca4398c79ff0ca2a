/*
 * Declares the Retrofit endpoints for signing in, exchanging a refresh token for new auth data,
 * and reading settings, whose product id is passed as a request tag.
 */
package io.galmefen.core

import io.galmefen.core.api.models.AuthData
import io.galmefen.core.api.requests.AuthRequest
import io.galmefen.core.api.requests.RefreshTokenRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Tag

interface AuthApi {
  @POST("sdk/auth")
  suspend fun login(@Body request: AuthRequest): AuthData

  @POST("sdk/auth/refresh-token")
  suspend fun refreshSession(@Body request: RefreshTokenRequest): AuthData

  @GET("sdk/settings")
  suspend fun fetchSettings(@Tag productId: String): String
}
