package io.galmefen.easyvpn.api.models

import J3.c_2

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class ServerDetails(
  @c_2("host") val host: String,
  @c_2("password") val password: String,
  @c_2("port") val port: Int,
  @c_2("protocol") val protocol: String? = null,
  @c_2("username") val username: String
): Parcelable {
  /**
   * Only an exact, case-sensitive "https" gives true; null, "HTTPS" or "http" give false.
   */
  val ssl: Boolean get() { return this.protocol == "https" }
}
