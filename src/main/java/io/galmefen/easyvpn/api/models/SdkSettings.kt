/*
 * SDK configuration that Gson parses, nesting Credentials under the credentials key.
 */
package io.galmefen.easyvpn.api.models

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

/**
 * JSON _id fills productId; only sessionName is nullable, defaulting to null when built from
 * Kotlin.
 */
@Keep
data class SdkSettings(
  @SerializedName("account") val account: String,
  @SerializedName("consentDialog") val consentDialog: String,
  @SerializedName("credentials") val credentials: Credentials,
  @SerializedName("kind") val kind: String,
  @SerializedName("_id") val productId: String,
  @SerializedName("sessionName") val sessionName: String? = null,
  @SerializedName("state") val state: String
)
