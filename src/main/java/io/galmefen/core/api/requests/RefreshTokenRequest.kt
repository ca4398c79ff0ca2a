/*
 * Gson request body carrying a single nullable token under the "token" key.
 */
package io.galmefen.core.api.requests

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
data class RefreshTokenRequest(
    @SerializedName("token") val token: String?
)
