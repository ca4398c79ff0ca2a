/*
 * Adds identifying headers to every outgoing request before passing it down the chain. These are
 * the stored product token when the request resolves to a product, the host app's package details
 * when an application context exists, and fixed library build headers. The request is rebuilt from
 * a copy, so the original is left unchanged.
 */
package io.galmefen.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import io.galmefen.core.extensions.applicationContext
import io.galmefen.core.extensions.getPackageInfo
import io.galmefen.core.products.Product
import okhttp3.Interceptor as OkHttpInterceptor
import okhttp3.Request
import okhttp3.Response

internal class HeadersInterceptor : OkHttpInterceptor {
  override fun intercept(chain: OkHttpInterceptor.Chain): Response {
    val request: Request = chain.request()
    val builder: Request.Builder = request.newBuilder()

    ProductResolver.resolveProduct(request)?.also { product ->
      addProductHeaders(builder, product)
    }

    applicationContext?.getPackageInfo(0)?.also { packageInfo ->
      addPackageHeaders(builder, packageInfo)
    }

    builder.addHeader("x-galmefen-core-build", "1731434237017")
    builder.addHeader("x-galmefen-core-build-type", "release")
    builder.addHeader("x-galmefen-core-version", "2.1.0-beta12")

    return chain.proceed(builder.build())
  }

  private fun addPackageHeaders(builder: Request.Builder, info: PackageInfo) {
    // If the app's flags include FLAG_DEBUGGABLE it is reported as debug; otherwise it is reported
    // as release.
    val buildType: String = if ((info.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      "debug"
    } else {
      "release"
    }

    // Combines the major and minor version code into one long and sends it as a decimal string.
    val versionCode: String = PackageInfoCompat.getLongVersionCode(info).toString()

    builder.addHeader("x-galmefen-app-build-type", buildType)
    builder.addHeader("x-galmefen-app-id", info.packageName)
    builder.addHeader("x-galmefen-app-version", versionCode)
    builder.addHeader("x-galmefen-app-version-name", sanitizeHeaderValue(info.versionName))
  }

  private fun addProductHeaders(builder: Request.Builder, product: Product) {
    val context: Context = applicationContext ?: return

    val token: String? = NSSettings.getAuthResponse(context, product).token

    // With no stored token, the header is left off rather than sent empty.
    if (token != null) {
      builder.addHeader("x-product-token", token)
    }
  }

  /**
   * Drops every char from U+007F upward, so a version name "1.0-β" becomes "1.0-", since OkHttp
   * rejects non-ASCII header values.
   */
  private fun sanitizeHeaderValue(value: String): String {
    // Remove DEL and any characters outside of the ASCII range
    return value.replace("[\\u007f-\\uffff]".toRegex(), "")
  }
}
