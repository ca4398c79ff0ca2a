/*
 * Stores the account id and per-product token pairs in the default preferences store. Token keys
 * join the product id with a suffix, and writes use apply, so they reach disk asynchronously.
 */
package io.galmefen.core

import android.content.Context
import androidx.annotation.Keep
import io.galmefen.core.api.models.AuthData
import io.galmefen.core.preferences.Preferences
import io.galmefen.core.products.Product

@Keep
object NSSettings {
  private const val KEY_ACCOUNT_ID = "accountId"
  private const val SUFFIX_AUTH_TOKEN = "_token"
  private const val SUFFIX_REFRESH_TOKEN = "_refreshToken"

  /**
   * Wipes every entry, then writes the account id back, so it alone survives a reset.
   */
  fun clearAll(context: Context) {
    val accountId = getAccountId(context)

    Preferences.default.get(context).edit().clear().apply()

    if (accountId != null) {
      setAccountId(context, accountId)
    }
  }

  fun getAccountId(context: Context): String? {
    return Preferences.default.get(context).getString(KEY_ACCOUNT_ID, null)
  }

  fun requireAccountId(context: Context): String {
    return requireNotNull(getAccountId(context)) { "Required account ID not available" }
  }

  /**
   * Reads both tokens separately; a missing key yields null, so an unknown product gives AuthData
   * with both fields null.
   */
  internal fun getAuthResponse(context: Context, product: Product): AuthData {
    val preferences = Preferences.default.get(context)

    val refreshToken: String? = preferences.getString(
      product.id + SUFFIX_REFRESH_TOKEN,
      null
    )

    val token: String? = preferences.getString(
      product.id + SUFFIX_AUTH_TOKEN,
      null
    )

    return AuthData(
      refreshToken = refreshToken,
      token = token
    )
  }

  internal fun setAccountId(context: Context, value: String) {
    val preferences = Preferences.default.get(context)

    with (preferences.edit()) {
      putString(KEY_ACCOUNT_ID, value)
      apply()
    }
  }

  /**
   * For product id "abc" this writes "abc_token" and "abc_refreshToken"; a null value removes that
   * key, as putString with null does.
   */
  internal fun setAuthResponse(context: Context, product: Product, response: AuthData) {
    val preferences = Preferences.default.get(context)
    with (preferences.edit()) {
      putString(
        product.id + SUFFIX_AUTH_TOKEN,
        response.token
      )
      putString(
        product.id + SUFFIX_REFRESH_TOKEN,
        response.refreshToken
      )
      apply()
    }
  }
}
