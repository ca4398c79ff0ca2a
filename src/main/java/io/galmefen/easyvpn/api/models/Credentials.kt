/*
 * Holds login and endpoint strings that Gson fills from a JSON object.
 */
package io.galmefen.easyvpn.api.models

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

/**
 * Keep shields the fields from shrinking, as Gson binds them reflectively.
 */
@Keep
data class Credentials(
  @SerializedName("conn") val connManagerUrl: String,
  @SerializedName("password") val password: String,
  @SerializedName("hash") val tunnelingHash: String,
  @SerializedName("tun") val tunnelingUrl: String,
  @SerializedName("username") val username: String
)
