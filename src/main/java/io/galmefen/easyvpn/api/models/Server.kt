package io.galmefen.easyvpn.api.models

import J3.c_2

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can travel in a Bundle; url and via may be null.
 */
@Keep
@Parcelize
data class Server(
  @c_2("details") val details: ServerDetails,
  @c_2("url") val url: String? = null,
  @c_2("via") val via: String? = null

): Parcelable
