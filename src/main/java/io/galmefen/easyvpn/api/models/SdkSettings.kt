package io.galmefen.easyvpn.api.models

import J3.c_2

import androidx.annotation.Keep

/**
 * productId comes from the "_id" key; only sessionName may be absent, defaulting to null.
 */
@Keep
data class SdkSettings(
  @c_2("account") val account: String,
  @c_2("consentDialog") val consentDialog: String,
  @c_2("credentials") val credentials: Credentials,
  @c_2("kind") val kind: String,
  @c_2("_id") val productId: String,
  @c_2("sessionName") val sessionName: String? = null,
  @c_2("state") val state: String
)
