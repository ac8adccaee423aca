/*
 * Checks the rules behind blocking: domain normalisation and matching, DNS packet parsing, the
 * IPv4 route complement of allowed addresses, and which addresses AllowedAddresses accepts.
 * Packets come from dnsQuery in BlockVpnServiceTest, so byte offsets count from the start of the
 * IPv4 header.
 */
package com.selrodor.djimonitor.vpn

import com.selrodor.djimonitor.core.AllowedDomains
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun domains() {
        // Surrounding whitespace, a leading *., upper case and a trailing dot are all removed.
        assertEquals("dji.com", AllowedDomains.normalize(" *.Dji.COM. "))
        // Rejected inputs: an IP literal, a path, a scheme, a single label, an empty label, and a
        // 308-character name whose labels are each 60 long.
        listOf("1.2.3.4", "dji.com/fw", "http://dji.com", "dji", "a..com", ("a".repeat(60) + ".").repeat(5) + "com")
            .forEach { assertNull(it, AllowedDomains.normalize(it)) }
        val set = setOf("dji.com")
        assertTrue(AllowedDomains.matches("dji.com", set) && AllowedDomains.matches("www.dji.com", set))
        // Matching works on whole labels, so a suffix without a dot, or the domain used as a
        // prefix, does not match.
        assertFalse(AllowedDomains.matches("notdji.com", set) || AllowedDomains.matches("dji.com.evil.org", set))
    }

    @Test
    fun dnsMessage() {
        val server = byteArrayOf(10, -1, -1, 53)
        // Byte 6 set to 0x40 is the IPv4 don't-fragment flag, which is still accepted. The name
        // comes back lowercased.
        val q = dnsQuery("WWW.dji.com", 28).also { it[6] = 0x40 }
        assertEquals("www.dji.com" to 28, DnsMessage.parseQuery(q, server)!!.run { name to type })
        // A query addressed to a different server is ignored.
        assertNull(DnsMessage.parseQuery(q, byteArrayOf(10, -1, -1, 54)))
        // Each change breaks one rule: protocol TCP, more-fragments set, a nonzero fragment
        // offset, the DNS response bit set, or two questions. A packet cut short fails as well.
        for ((i, v) in listOf(9 to 6, 6 to 0x20, 7 to 1, 30 to 0x81, 33 to 2)) {
            assertNull(DnsMessage.parseQuery(q.copyOf().also { it[i] = v.toByte() }, server))
        }
        assertNull(DnsMessage.parseQuery(q.copyOf(q.size - 3), server))
        val a = dnsQuery("a.com")
        // The reply copies a's DNS part, after its 28 header bytes, and appends two A answers of
        // 16 bytes each, which makes it 4 bytes longer than a.
        val b = ByteBuffer.allocate(a.size + 4).put(a, 28, a.size - 28)
        // Each answer holds a pointer to the name at offset 12, type A, class IN, TTL 60 and a
        // 4-byte address.
        listOf("1.2.3.4", "5.6.7.8").forEach { b.putShort(0xc00c.toShort()).putInt(0x10001).putInt(60).putShort(4).putInt(ip(it)) }
        // The flags mark a response with no error, and the answer count becomes 2.
        b.putShort(2, 0x8180.toShort()).putShort(6, 2)
        assertEquals(listOf(ip("1.2.3.4"), ip("5.6.7.8")), DnsMessage.ipv4Answers(b.array()))
        // Cutting two bytes leaves the second answer incomplete, so only the first is returned.
        assertEquals(listOf(ip("1.2.3.4")), DnsMessage.ipv4Answers(b.array().copyOf(b.capacity() - 2)))
    }

    @Test
    fun complement() {
        val allowed = listOf("0.0.0.0", "8.8.8.8", "8.8.8.9", "126.1.2.3", "255.255.255.255").map { ip(it).toLong() and 0xffffffffL }
        var end = 0L
        var total = 0L
        for (r in RouteSet.ipv4Complement(allowed.map { it.toInt() } + ip("8.8.8.8"))) {
            val start = ip(r.address.hostAddress!!).toLong() and 0xffffffffL
            // shl binds looser than minus, so size is 2 to the power (32 − prefix).
            val size = 1L shl 32 - r.prefixLength
            // The platform's Builder refuses a loopback route, and loopback never enters the tunnel.
            assertTrue(start >= end && start % size == 0L && allowed.none { it - start in 0 until size } && !r.address.isLoopbackAddress)
            end = start + size
            total += size
        }
        // The total is all of IPv4 less the five allowed addresses and the 127/8 loopback block.
        assertEquals((1L shl 32) - 5 - (1L shl 24), total)
    }

    @Test
    fun addresses() {
        AllowedAddresses.clear()
        // Reserved ranges: this-network, private, loopback, link-local, shared, and multicast or
        // broadcast. addAll returns false when nothing was added.
        val no = "0.1.2.3 10.0.0.1 127.0.0.1 169.254.1.1 172.16.0.1 172.31.9.9 192.168.1.1 100.64.0.1 100.127.9.9 224.0.0.1 255.255.255.255"
        assertFalse(AllowedAddresses.addAll(no.split(' ').map(::ip)))
        // Addresses just outside each range are kept, each duplicate only once, in insertion
        // order.
        val yes = "1.0.0.1 9.9.9.9 11.0.0.1 169.253.0.1 172.15.0.1 172.32.0.1 192.167.0.1 100.63.0.1 100.128.0.1 223.255.255.255".split(' ').map(::ip)
        assertTrue(AllowedAddresses.addAll(yes + yes))
        assertEquals(yes, AllowedAddresses.snapshot())
        assertFalse(AllowedAddresses.addAll(yes))
        // 300 new addresses fill the set up to its cap of 256, and after that addAll reports no
        // addition.
        assertTrue(AllowedAddresses.addAll((1..300).map { ip("20.0.0.0") + it }))
        assertEquals(256, AllowedAddresses.snapshot().size)
        assertFalse(AllowedAddresses.addAll(listOf(ip("21.0.0.1"))))
        AllowedAddresses.clear()
    }
}
