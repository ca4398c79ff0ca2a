/*
 * Per-country server summary, Gson-parsed and Parcelable via Parcelize.
 */
package io.galmefen.easyvpn.api.models

import com.google.gson.annotations.SerializedName

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

/**
 * Only country is required; load, serverLatency and slots are nullable and default to null.
 */
@Keep
@Parcelize
data class ServerSummary(
  @SerializedName("country") val country: String,
  @SerializedName("load") val load: Float? = null,
  @SerializedName("serverLatency") val serverLatency: Int? = null,
  @SerializedName("slots") val slots: Int? = null
): Parcelable
