/*
 * Describes an SDK build for Gson JSON: its build timestamp, build type, platform and version
 * string, none of them nullable.
 */
package io.galmefen.core.api.models

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
data class SdkClient(
    @SerializedName("buildTS") val buildTS: Long,
    @SerializedName("buildType") val buildType: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("version") val version: String
)
