/*
 * Recovers from rejected requests by exchanging the stored refresh token for new auth data and
 * retrying with a fresh product token header. authenticate resolves the product, renewToken blocks
 * on the suspend refresh call and saves the result, and any failure wipes stored settings before
 * rethrowing.
 */
package io.galmefen.core

import android.content.Context
import io.galmefen.core.api.models.AuthData
import io.galmefen.core.api.requests.RefreshTokenRequest
import io.galmefen.core.extensions.requireApplicationContext
import io.galmefen.core.products.Product
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator as OkHttpAuthenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class Authenticator : OkHttpAuthenticator {
  override fun authenticate(route: Route?, response: Response): Request? {
    val context = requireApplicationContext()

    val request: Request = response.request
    val product: Product = requireNotNull(ProductResolver.resolveProduct(request)) {
      "Product not defined"
    }

    NSLog.v("Authenticating request... (product = ${product.id})")

    // Any failure, including a null refresh result or a missing token, clears everything except
    // the account id and propagates the exception instead of returning null.
    return runCatching {
      val builder = request.newBuilder()
      renewToken(context, builder, product)
      builder.build()
    }.fold(
      onSuccess = { it },
      onFailure = { e ->
        NSLog.d("Could not renew token, clearing all data...", e)
        NSSettings.clearAll(context)
        throw e
      }
    )
  }

  private fun renewToken(context: Context, builder: Request.Builder, product: Product) {
    val authResponse: AuthData = NSSettings.getAuthResponse(context, product)

    val newToken: AuthData = requireNotNull(runBlocking {
      refreshToken(authResponse.refreshToken)
    })

    newToken.token?.also { token ->
      NSLog.v("New token received")
      NSSettings.setAuthResponse(context, product, newToken)
      builder.header("x-product-token", token.toString())
    } ?: throw IllegalArgumentException("Could not renew product token (undefined)")
  }

  /**
   * Turns call errors into null, so the caller sees a failed refresh only as a missing result.
   */
  suspend fun refreshToken(token: String?): AuthData? {
    return runCatching {
      AuthApiProvider.api.refreshSession(
        RefreshTokenRequest(token)
      )
    }.getOrNull()
  }
}
