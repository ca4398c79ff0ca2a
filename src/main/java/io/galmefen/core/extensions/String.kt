/*
 * String helpers for null-or-empty normalisation, concatenation, and hex digests through
 * ByteArray.digest, with SHA-256 preset.
 */
package io.galmefen.core.extensions

val String?.ifNotEmpty: String?
    get() = if (isNullOrEmpty()) null else this

fun String.prepend(str: String): String =  "$str$this"

fun String.append(str: String): String = "$this$str"

fun String.digest(algorithm: String) = toByteArray().digest(algorithm).toHex()

val String.sha256: String
    get() = digest("SHA-256")
