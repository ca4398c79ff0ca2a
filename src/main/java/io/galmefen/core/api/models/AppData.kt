/*
 * Holds an app's identity for Gson JSON, with appId written under the "id" key and versionName
 * allowed to be null.
 */
package io.galmefen.core.api.models

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

@Keep
data class AppData(
    @SerializedName("id") val appId: String,
    @SerializedName("buildType") val buildType: String,
    @SerializedName("version") val version: Long,
    @SerializedName("versionName") val versionName: String?
)
