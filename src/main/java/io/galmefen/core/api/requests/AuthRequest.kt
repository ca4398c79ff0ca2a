package io.galmefen.core.api.requests

import J3.c_2

import androidx.annotation.Keep

import io.galmefen.core.api.models.AppData
import io.galmefen.core.api.models.SdkClient

/**
 * secretKey may be null; app and sdk nest AppData and SdkClient.
 */
@Keep
data class AuthRequest(
    @c_2("app") val app: AppData,
    @c_2("deviceId") val deviceId: String,
    @c_2("product") val product: String,
    @c_2("sdk") val sdk: SdkClient,
    @c_2("secretKey") val secretKey: String?,
)
