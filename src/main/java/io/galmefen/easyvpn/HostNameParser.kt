/*
 * Pulls a host name from the start of a captured payload. extractHostName looks at the first byte
 * and sends payloads that begin like an HTTP method letter to extractHttpHost and a 0x16 byte to
 * extractTlsSni; any exception becomes null. The HTTP path decodes the bytes as text and reads the
 * Host header. The TLS path walks a ClientHello to its server_name extension.
 */
package io.galmefen.easyvpn

object HostNameParser {
    fun readShort(data: ByteArray, offset: Int): Short {
        return (((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)).toShort()
    }

    fun extractHttpHost(buffer: ByteArray?, offset: Int, count: Int): String? {
        val request = String(buffer!!, offset, count)
        // Splits on CRLF and drops trailing empty lines; if every line is empty, lines[0] throws
        // and extractHostName returns null.
        val lines = request.split("\\r\\n".toRegex()).dropLastWhile { it.isEmpty() }

        if (lines[0].run {
                startsWith("GET") || startsWith("POST") || startsWith("HEAD") || startsWith("OPTIONS") || startsWith("PUT") || startsWith("DELETE") || startsWith("PATCH") || startsWith("CONNECT") || startsWith("TRACE")
            }) {
            for (line in lines) {
                if (line.lowercase().startsWith("host:")) {
                    // Returns the value lowercased. If the header has no space after the colon,
                    // substringAfter finds no delimiter and returns the whole line.
                    return line.lowercase().substringAfter("host: ")
                }
            }
        }

        return null
    }

    fun extractTlsSni(buffer: ByteArray, start: Int, count: Int): String? {
        var offset = start
        val limit = offset + count
        // Offset 43 skips the record header, handshake header, version and random, landing on the
        // session id length byte.
        if (count > 43 && buffer[offset].toInt() == 0x16) {
            offset += 43
            if (offset + 1 > limit) return null

            val sessionIdLength = buffer[offset++].toInt() and 0xFF
            offset += sessionIdLength
            if (offset + 2 > limit) return null

            val cipherSuitesLength = readShort(buffer, offset).toInt() and 0xFFFF
            offset += 2 + cipherSuitesLength
            if (offset + 1 > limit) return null

            val compressionMethodsLength = buffer[offset++].toInt() and 0xFF
            offset += compressionMethodsLength
            // Reaching limit exactly here means the hello carries no extensions block.
            if (offset == limit) return null
            if (offset + 2 > limit) return null

            val extensionsLength = readShort(buffer, offset).toInt() and 0xFFFF
            offset += 2
            if (offset + extensionsLength > limit) return null

            while (offset + 4 <= limit) {
                val type0 = buffer[offset++].toInt() and 0xFF
                val type1 = buffer[offset++].toInt() and 0xFF
                val extensionLength = readShort(buffer, offset).toInt() and 0xFFFF
                offset += 2
                // Type 0 is server_name. Its first 5 bytes are the list length, name type and name
                // length, so an extension length of 16 leaves an 11-byte name.
                if (type0 == 0x00 && type1 == 0x00 && extensionLength > 5) {
                    offset += 5 // Skip SNI header
                    val domainLength = extensionLength - 5
                    if (offset + domainLength > limit) return null
                    return String(buffer, offset, domainLength)
                }
                offset += extensionLength
            }
        }
        return null
    }

    fun extractHostName(buffer: ByteArray, offset: Int, count: Int): String? {
        try {
            // The signed byte is turned into a char, so only ASCII method letters and 0x16 match;
            // every other byte gives null.
            val firstByte = buffer[offset].toInt().toChar()
            return if (firstByte == 'G' || firstByte == 'H' || firstByte == 'P' || firstByte == 'D' || firstByte == 'O' || firstByte == 'T' || firstByte == 'C') {
                extractHttpHost(buffer, offset, count)
            } else if (firstByte == 0x16.toChar()) {
                extractTlsSni(buffer, offset, count)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
