/*
 * Unit tests for the packet helpers: host names parsed from HTTP requests and from TLS ClientHello
 * records, IPv4 and TCP header fields and checksums, and IPv4 address conversion. Packets supplies
 * the raw bytes, so each assertion compares the parsers against a layout built by hand.
 */
package io.galmefen.easyvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketRulesTest {
    private fun host(text: String) = text.toByteArray().let { HostNameParser.extractHostName(it, 0, it.size) }

    @Test
    fun hostNamesComeFromHttpRequestsAndTlsSni() {
        // The Host header is found after other headers, and its value is lowercased.
        assertEquals("example.com", host("POST /a HTTP/1.1\r\nAccept: */*\r\nHost: Example.com\r\n\r\n"))
        assertEquals("host:example.com", host("GET / HTTP/1.1\r\nHost:example.com\r\n\r\n"))
        assertEquals("example.com", host("CONNECT example.com:443 HTTP/1.1\r\nHost: example.com\r\n\r\n"))
        // Text that is not an HTTP request yields null.
        assertNull(host("SSH-2.0"))

        val hello = Packets.clientHello("secure.example")
        // Two leading bytes check that the offset argument is honoured. A record cut short by four
        // bytes yields null, and so does one cut at 50 bytes, which ends just before the
        // extensions length field.
        val padded = byteArrayOf(1, 2) + hello
        assertEquals("secure.example", HostNameParser.extractHostName(padded, 2, hello.size))
        assertNull(HostNameParser.extractHostName(hello, 0, hello.size - 4))
        assertNull(HostNameParser.extractHostName(hello, 0, 50))
    }

    @Test
    fun packetFieldsAndChecksumsFollowTheHeaders() {
        val packet = Packets.tcp("10.1.1.1", 40001, "192.168.200.7", 443, "data".toByteArray())
        val ip = Ipv4Packet(packet, 0)
        assertEquals(20, ip.headerLength)
        // 24 is the 20-byte TCP header plus the four bytes of data.
        assertEquals(24, ip.payloadLength)
        assertEquals(Ipv4Packet.PROTOCOL_TCP, ip.protocol)
        assertEquals("192.168.200.7", ip.destinationAddress.asIPAddress)
        assertTrue(ip.isChecksumValid())
        val tcp = Ipv4Header(packet, 20)
        assertEquals(20, tcp.headerLength)
        // 0xFFFF is the one's complement sum when the TCP checksum holds.
        assertEquals(0xFFFF, Packets.tcpSum(packet))

        // After the TTL change the stored checksum is stale. The first isChecksumValid call is
        // expected to report this and store a corrected checksum, so the second call passes;
        // Packets.tcp relies on the same call to set the checksum.
        ip.ttl = 63
        assertFalse(ip.isChecksumValid())
        assertTrue(ip.isChecksumValid())

        // With an offset of 1 the view starts at 0x12, so shortAt(0) reads 0x1280. A sum over
        // three bytes pads the odd last byte to 0xAB00, and the checksum of the word 0x1280 alone
        // is its complement 0xED7F.
        val buffer = object : PacketBuffer(byteArrayOf(0, 0x12, 0x80.toByte(), 0xAB.toByte()), 1) {}
        assertEquals(0x1280.toShort(), buffer.shortAt(0))
        assertEquals(0x1280L + 0xAB00L, buffer.sumWords(0, 3))
        assertEquals(0xED7F.toShort(), buffer.checksum(0, 0, 2))
    }

    @Test
    fun addressesRoundTrip() {
        for (address in listOf("10.1.1.1", "255.0.128.7", "0.0.0.0")) {
            assertEquals(address, IpAddressConverter.formatAddress(IpAddressConverter.parseAddress(address)))
        }
        // 0xC0A80001 is a Long literal, so toInt() is needed; it wraps to a negative Int, which
        // must still format as 192.168.0.1.
        assertEquals(0xC0A80001.toInt(), IpAddressConverter.parseAddress("192.168.0.1"))
        assertEquals("192.168.0.1", 0xC0A80001.toInt().asIPAddress)
    }
}
