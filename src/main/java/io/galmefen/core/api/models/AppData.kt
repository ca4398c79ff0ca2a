package io.galmefen.core.api.models

import J3.c_2

import androidx.annotation.Keep

/**
 * Kept from shrinking; versionName is the only field allowed to be null.
 */
@Keep
data class AppData(
    @c_2("id") val appId: String,
    @c_2("buildType") val buildType: String,
    @c_2("version") val version: Long,
    @c_2("versionName") val versionName: String?
)
