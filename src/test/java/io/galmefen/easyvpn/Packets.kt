/*
 * Builds raw test input for the packet code: minimal IPv4 and TCP packets, a TLS ClientHello that
 * carries a chosen server name, and a separate TCP checksum check. tcp fills its headers through
 * the same Ipv4Packet and Ipv4Header views that are under test, while tcpSum recomputes the sum
 * byte by byte, so tests can confirm a checksum without relying on those views.
 */
package io.galmefen.easyvpn

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Builds the IPv4/TCP packets that an app would send into the VPN interface.
 */
internal object Packets {
    fun tcp(source: String, sourcePort: Int, destination: String, destinationPort: Int, payload: ByteArray = ByteArray(0), protocol: Byte = Ipv4Packet.PROTOCOL_TCP): ByteArray {
        // A 20-byte IPv4 header and a 20-byte TCP header without options come before the payload.
        val bytes = ByteArray(40 + payload.size)
        val ip = Ipv4Packet(bytes, 0)
        ip.headerLength = 20
        ip.totalLength = bytes.size.toShort()
        ip.ttl = 64
        ip.protocol = protocol
        ip.sourceAddress = IpAddressConverter.parseAddress(source)
        ip.destinationAddress = IpAddressConverter.parseAddress(destination)
        // Called for its effect of storing the IPv4 header checksum, as PacketRulesTest shows; the
        // result is ignored.
        ip.isChecksumValid()
        val tcp = Ipv4Header(bytes, 20)
        tcp.sourcePort = sourcePort
        tcp.destinationPort = destinationPort
        // Byte 32 is TCP offset 12, where 0x50 gives a data offset of five words, or 20 bytes.
        // Byte 33 holds the flags: SYN alone for an empty segment, PSH and ACK when there is data.
        bytes[32] = 0x50
        bytes[33] = if (payload.isEmpty()) 0x02 else 0x18
        payload.copyInto(bytes, 40)
        tcp.updateChecksum(ip)
        return bytes
    }

    /**
     * A TLS ClientHello whose only extension is server_name.
     */
    fun clientHello(host: String): ByteArray {
        val name = host.toByteArray()
        val body = ByteArrayOutputStream().also { DataOutputStream(it).apply {
            // Fields in order: version 0x0303, a zero random, an empty session id, one cipher
            // suite, one null compression method, then the extension block. For the 14-byte
            // secure.example the lengths are 23, 19 and 17, and the body is 66 bytes.
            writeShort(0x0303); write(ByteArray(32)); writeByte(0)
            writeShort(2); writeShort(0x1301); writeByte(1); writeByte(0)
            writeShort(name.size + 9); writeShort(0); writeShort(name.size + 5)
            writeShort(name.size + 3); writeByte(0); writeShort(name.size); write(name)
        } }.toByteArray()
        return ByteArrayOutputStream().also { DataOutputStream(it).apply {
            // A handshake record header comes first, then the handshake header, whose top byte 1
            // marks ClientHello and whose low 24 bits give the body length; the example above
            // comes to 75 bytes in all.
            writeByte(0x16); writeShort(0x0301); writeShort(body.size + 4)
            writeInt(0x01 shl 24 or body.size); write(body)
        } }.toByteArray()
    }

    /**
     * The one's complement sum over the pseudo-header and segment, 0xFFFF when the checksum holds.
     */
    fun tcpSum(packet: ByteArray): Int {
        val length = packet.size - 20
        // The pseudo-header contributes protocol 6, the segment length and the address words at
        // offsets 12 to 19. An odd last byte is padded with zero, and the carries are folded back
        // in.
        var sum = 6L + length
        val words = (12 until 20 step 2) + (20 until packet.size step 2)
        for (i in words) sum += (packet[i].toInt() and 0xFF shl 8) or (if (i + 1 < packet.size) packet[i + 1].toInt() and 0xFF else 0)
        while (sum shr 16 > 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.toInt()
    }
}
