/*
 * Views an IPv4 header inside a shared byte array at a given offset. Its properties read and write
 * header fields through PacketBuffer's big-endian accessors, so every setter changes the array in
 * place. Companion offsets are relative to the header start.
 */
package io.galmefen.easyvpn

internal class Ipv4Packet(data: ByteArray, offset: Int) : PacketBuffer(data, offset) {
    var ttl: Byte
        get() = byteAt(TTL_OFFSET)
        set(value) = setByte(TTL_OFFSET, value)

    /**
     * The low nibble is the header length in 32-bit words: byte 0x45 gives 5 * 4 = 20. The setter
     * writes 0x40 or value/4, so 20 becomes 0x45.
     */
    var headerLength: Int
        get() = (byteAt(0).toInt() and 0xF) * Int.SIZE_BYTES
        set(value) = setByte(0, ('@'.code or (value / Int.SIZE_BYTES)).toByte())

    var checksum: Short
        get() = shortAt(CHECKSUM_OFFSET)
        set(value) = putShort(CHECKSUM_OFFSET, value)

    var totalLength: Short
        get() = shortAt(TOTAL_LENGTH_OFFSET)
        set(value) = putShort(TOTAL_LENGTH_OFFSET, value)

    /**
     * totalLength is a signed Short, so a total above 32767 goes negative here. A 60-byte packet
     * with a 20-byte header gives 40.
     */
    val payloadLength: Int
        get() = totalLength - headerLength

    var flags: Short
        get() = shortAt(FLAGS_OFFSET)
        set(value) = putShort(FLAGS_OFFSET, value)

    var sourceAddress: Int
        get() = intAt(SOURCE_OFFSET)
        set(value) = putInt(SOURCE_OFFSET, value)

    var destinationAddress: Int
        get() = intAt(DESTINATION_OFFSET)
        set(value) = putInt(DESTINATION_OFFSET, value)

    var protocol: Byte
        get() = byteAt(PROTOCOL_OFFSET)
        set(value) = setByte(PROTOCOL_OFFSET, value)

    var identification: Short
        get() = shortAt(IDENTIFICATION_OFFSET)
        set(value) = putShort(IDENTIFICATION_OFFSET, value)

    var typeOfService: Byte
        get() = byteAt(TOS_OFFSET)
        set(value) = setByte(TOS_OFFSET, value)

    // Recomputes the header checksum, stores it and reports whether it matched the old one
    fun isChecksumValid(): Boolean {
        val check = checksum
        // The field is zeroed because the sum runs over the whole header, including this field.
        checksum = 0x0

        val computed = checksum(0x0, 0x0, headerLength)
        // The computed value stays in the buffer, so the header is rewritten even when the method
        // returns false.
        checksum = computed

        return check == computed
    }

    companion object {
        const val IDENTIFICATION_OFFSET = 4
        const val TOTAL_LENGTH_OFFSET = 2
        const val FLAGS_OFFSET = 6
        const val TOS_OFFSET = 1
        const val SOURCE_OFFSET = 12
        const val DESTINATION_OFFSET = 16
        const val PROTOCOL_OFFSET = 9
        const val CHECKSUM_OFFSET = 10
        const val TTL_OFFSET = 8
        const val OPTIONS_OFFSET = 20
        const val FLAGS_NONE: Int = 0

        const val PROTOCOL_ICMP: Byte = 1
        const val PROTOCOL_TCP: Byte = 6
        const val PROTOCOL_UDP: Byte = 17
    }
}
