package io.galmefen.core.api.models

import J3.c_2

import androidx.annotation.Keep

/**
 * Both tokens default to null, so either may be absent.
 */
@Keep
data class AuthData(
    @c_2("refreshToken") val refreshToken: String? = null,
    @c_2("token") val token: String? = null,
)
