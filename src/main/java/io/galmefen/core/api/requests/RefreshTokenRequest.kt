package io.galmefen.core.api.requests

import J3.c_2

import androidx.annotation.Keep

/**
 * Carries only the token, and a null token is still accepted here.
 */
@Keep
data class RefreshTokenRequest(
    @c_2("token") val token: String?
)
