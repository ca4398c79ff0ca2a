package io.galmefen.core

import io.galmefen.core.products.Product
import okhttp3.Request

object ProductResolver {
  // Prefer the product id tagged on the request, else the first path segment naming a product
  fun resolveProduct(request: Request): Product? {
    // Retrofit's @Tag in AuthApi stores the product id as this String tag.
    return (request.tag(String::class.java)?.let(Product::get))
      ?: request.url.pathSegments.asSequence().mapNotNull(Product::get).firstOrNull()
  }
}
