package io.galmefen.easyvpn

object IpAddressConverter {
    /**
     * Parse IP string to 4-bytes integer
     * @param ip IP as a string
     * @return IP as 4-bytes integer
     */
    fun parseAddress(ip: String): Int {
        // Expects four dotted decimal parts. Fewer parts throw, extra parts are ignored, and no
        // part is range-checked.
        val numbers = ip.split(".")

        return (numbers[0].toInt() shl 24) or
                (numbers[1].toInt() shl 16) or
                (numbers[2].toInt() shl 8) or
                numbers[3].toInt()
    }

    /**
     * Format IP as string
     * @param ip IP as 4-bytes integer
     * @return IP as a string
     */
    fun formatAddress(ip: Int): String {
        // Each byte is masked to 0..255, so a negative Int (first octet 128 or more) still formats
        // correctly.
        return String.format(
            "%s.%s.%s.%s",
            (ip shr 24 and 0xFF), (ip shr 16 and 0xFF), (ip shr 8 and 0xFF), (ip and 0xFF)
        )
    }
}
