/*
 * Builds the AuthApi client lazily on first access and then reuses it.
 */
package io.galmefen.core

import io.galmefen.core.api.ApiFactory

object AuthApiProvider {
  val apiLazy = lazy { ApiFactory.default.create<AuthApi>(AuthApi::class) }

  val api: AuthApi
    get() = apiLazy.value
}
