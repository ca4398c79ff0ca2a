/*
 * Pairs a server id with the notification settings in one Parcelable value.
 */
package io.galmefen.easyvpn.models

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class ConnectionSettings(
    val notificationSettings: NotificationSettings,
    val serverId: String
) : Parcelable
