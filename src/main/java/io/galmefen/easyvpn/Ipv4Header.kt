package io.galmefen.easyvpn

/**
 * The TCP header that follows an IPv4 header: the source port at offset 0, the destination port
 * at offset 2.
 */
internal class Ipv4Header(data: ByteArray, offset: Int) : PacketBuffer(data, offset) {
    /**
     * The data offset counts 32-bit words, so 0x50 gives 20 bytes.
     */
    val headerLength: Int
        get() = (byteAt(DATA_OFFSET).toInt() shr 4 and 0xF) * Int.SIZE_BYTES

    var sourcePort: Int
        get() = netShortAt(0).toInt()
        set(value) = putShort(0, value.toShort())

    var destinationPort: Int
        get() = netShortAt(2).toInt()
        set(value) = putShort(2, value.toShort())

    /**
     * Sums the pseudo-header (addresses, protocol, TCP length) with the segment.
     */
    fun updateChecksum(ip: Ipv4Packet) {
        val length = ip.payloadLength
        putShort(CHECKSUM_OFFSET, 0)
        val pseudoHeader = ip.sumWords(Ipv4Packet.SOURCE_OFFSET, 8) + ip.protocol + length
        putShort(CHECKSUM_OFFSET, checksum(pseudoHeader, 0, length))
    }

    companion object {
        const val DATA_OFFSET = 12
        const val CHECKSUM_OFFSET = 16
    }
}
