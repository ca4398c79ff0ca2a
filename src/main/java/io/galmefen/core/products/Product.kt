/*
 * Keeps a companion-level registry of products, each with a unique ID.
 */
package io.galmefen.core.products

import androidx.annotation.Keep

@Keep
open class Product(val id: String) {
    @Keep
    companion object {
        private val all: MutableSet<Product> = mutableSetOf()

        @JvmStatic
        fun get(productId: String) = all.find { it.id == productId }

        @JvmStatic
        fun register(product: Product) {
            // A duplicate ID throws IllegalArgumentException before add(), so the set is left
            // unchanged.
            require(get(product.id) == null) { "Product with ID ${product.id} already registered" }
            all.add(product)
        }
    }
}
