/*
 * Holds notification title and content, plus disconnect text that defaults to null, as one
 * Parcelable value.
 */
package io.galmefen.easyvpn.models

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class NotificationSettings(
    val content: String,
    val disconnectText: String? = null,
    val title: String
) : Parcelable
