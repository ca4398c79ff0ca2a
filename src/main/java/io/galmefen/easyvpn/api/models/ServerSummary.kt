package io.galmefen.easyvpn.api.models

import J3.c_2

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

/**
 * Only country is required; load, latency and slots default to null when missing.
 */
@Keep
@Parcelize
data class ServerSummary(
  @c_2("country") val country: String,
  @c_2("load") val load: Float? = null,
  @c_2("serverLatency") val serverLatency: Int? = null,
  @c_2("slots") val slots: Int? = null
): Parcelable
