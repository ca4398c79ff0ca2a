/*
 * Hashes bytes with a named MessageDigest algorithm and renders bytes as lowercase hex, two digits
 * each.
 */
package io.galmefen.core.extensions

import java.security.MessageDigest

fun ByteArray.digest(algorithm: String): ByteArray = MessageDigest.getInstance(algorithm).digest(this)

fun ByteArray.toHex(): String {
    // Negative bytes format as unsigned, so -1 becomes ff.
    return this.joinToString("") { "%02x".format(it) }
}
