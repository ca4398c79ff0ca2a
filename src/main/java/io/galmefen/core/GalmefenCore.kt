package io.galmefen.core

import android.annotation.SuppressLint
import android.content.Context
import android.net.VpnService
import android.provider.Settings
import androidx.annotation.Keep
import androidx.core.content.pm.PackageInfoCompat
import io.galmefen.core.api.models.AppData
import io.galmefen.core.api.models.SdkClient
import io.galmefen.core.api.requests.AuthRequest
import io.galmefen.core.extensions.isDebug
import io.galmefen.core.extensions.packageInfo
import io.galmefen.core.products.Product

/**
 * The core SDK's start: keeps the application context, signs the app in for a product and
 * remembers the running VPN service.
 */
@Keep
object GalmefenCore {
    /**
     * The application context, null until initialize.
     */
    @JvmStatic
    var context: Context? = null
        private set

    /**
     * The running VPN service, whose protect keeps sockets out of the tunnel.
     */
    @JvmStatic
    var vpnService: VpnService? = null

    @JvmStatic
    fun register(product: Product) {
        Product.register(product)
    }

    /**
     * Stores the account ID, signs in and stores the product's tokens. False, logged, on any
     * failure or when no token came back.
     */
    suspend fun initialize(context: Context, accountId: String, product: Product): Boolean {
        val appContext = context.applicationContext
        this.context = appContext
        return runCatching {
            NSSettings.setAccountId(appContext, accountId)
            val authData = AuthApiProvider.api.login(createAuthRequest(appContext, accountId, product))
            requireNotNull(authData.token) { "No token received" }
            NSSettings.setAuthResponse(appContext, product, authData)
            true
        }.getOrElse {
            NSLog.e("Could not initialize Galmefen Core", it)
            false
        }
    }

    @JvmStatic
    fun isAvailable(context: Context, product: Product): Boolean =
        NSSettings.getAuthResponse(context, product).token != null

    @SuppressLint("HardwareIds")
    private fun createAuthRequest(context: Context, accountId: String, product: Product): AuthRequest {
        val packageInfo = requireNotNull(context.packageInfo) { "Package info not available" }
        return AuthRequest(
            app = AppData(
                appId = packageInfo.packageName,
                buildType = if (packageInfo.isDebug) "debug" else "release",
                version = PackageInfoCompat.getLongVersionCode(packageInfo),
                versionName = packageInfo.versionName
            ),
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            product = product.id,
            sdk = SdkClient(
                buildTS = 1731434237017,
                buildType = "release",
                platform = "android",
                version = "2.1.0-beta12"
            ),
            secretKey = accountId
        )
    }
}
