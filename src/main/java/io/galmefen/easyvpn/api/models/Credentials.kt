package io.galmefen.easyvpn.api.models

import J3.c_2

import androidx.annotation.Keep

/**
 * Property names differ from their keys, e.g. tunnelingHash maps to "hash".
 */
@Keep
data class Credentials(
  @c_2("conn") val connManagerUrl: String,
  @c_2("password") val password: String,
  @c_2("hash") val tunnelingHash: String,
  @c_2("tun") val tunnelingUrl: String,
  @c_2("username") val username: String
)
