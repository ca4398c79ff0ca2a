/*
 * Logs full request and response bodies through NSLog, hiding the product token header.
 */
package io.galmefen.core

import okhttp3.logging.HttpLoggingInterceptor

object HttpLogging {
  private fun logMessage(message: String) {
    NSLog.v(message)
  }

  val client: HttpLoggingInterceptor = HttpLoggingInterceptor(::logMessage).apply {
    level = HttpLoggingInterceptor.Level.BODY
    redactHeader("x-product-token")
  }
}
