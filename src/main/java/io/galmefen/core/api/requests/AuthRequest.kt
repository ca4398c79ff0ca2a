/*
 * Gson request body that nests AppData and SdkClient as JSON objects under "app" and "sdk",
 * alongside deviceId, product and a nullable secretKey.
 */
package io.galmefen.core.api.requests

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

import io.galmefen.core.api.models.AppData
import io.galmefen.core.api.models.SdkClient

@Keep
data class AuthRequest(
    @SerializedName("app") val app: AppData,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("product") val product: String,
    @SerializedName("sdk") val sdk: SdkClient,
    @SerializedName("secretKey") val secretKey: String?,
)
