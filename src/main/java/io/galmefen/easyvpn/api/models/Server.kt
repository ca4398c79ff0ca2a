/*
 * A Gson-parsed server entry that Parcelize makes Parcelable, carrying its nested ServerDetails
 * along.
 */
package io.galmefen.easyvpn.api.models

import com.google.gson.annotations.SerializedName

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

/**
 * Only details is required; url and via default to null.
 */
@Keep
@Parcelize
data class Server(
  @SerializedName("details") val details: ServerDetails,
  @SerializedName("url") val url: String? = null,
  @SerializedName("via") val via: String? = null

): Parcelable
