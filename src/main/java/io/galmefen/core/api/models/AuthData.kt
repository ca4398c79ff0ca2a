/*
 * Holds an optional token and refresh token for Gson JSON, each defaulting to null.
 */
package io.galmefen.core.api.models

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
data class AuthData(
    @SerializedName("refreshToken") val refreshToken: String? = null,
    @SerializedName("token") val token: String? = null,
)
