package io.galmefen.core.api.models

import J3.c_2

import androidx.annotation.Keep

/**
 * Unlike AppData, version here is a String, and buildTS is a Long.
 */
@Keep
data class SdkClient(
    @c_2("buildTS") val buildTS: Long,
    @c_2("buildType") val buildType: String,
    @c_2("platform") val platform: String,
    @c_2("version") val version: String
)
