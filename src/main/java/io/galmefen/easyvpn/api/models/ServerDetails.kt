/*
 * Host, port and login for a server, Gson-parsed and Parcelable.
 */
package io.galmefen.easyvpn.api.models

import com.google.gson.annotations.SerializedName

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class ServerDetails(
  @SerializedName("host") val host: String,
  @SerializedName("password") val password: String,
  @SerializedName("port") val port: Int,
  @SerializedName("protocol") val protocol: String? = null,
  @SerializedName("username") val username: String
): Parcelable {
  /**
   * True only when protocol is exactly "https"; null or "HTTPS" gives false, as the comparison is
   * case-sensitive.
   */
  val ssl: Boolean get() { return this.protocol == "https" }
}
