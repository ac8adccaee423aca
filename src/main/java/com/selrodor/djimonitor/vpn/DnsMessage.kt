/*
 * Validates outgoing IPv4/UDP DNS queries, answers them locally or checks upstream replies against
 * them, and wraps DNS bytes back into IPv4/UDP packets. parseQuery produces the DnsQuery whose
 * payload, questionEnd, name and source address and port drive localAnswer, isReplyTo and
 * wrapReply. readName and skipName walk the label sequences of a name. u16 and put16 read and
 * write big-endian 16-bit fields.
 */
package com.selrodor.djimonitor.vpn

import java.util.Locale

/**
 * Minimal, allocation-light DNS protocol and packet handling for the monitor.
 *
 * Outgoing queries are checked through a tiny parser that accepts only IPv4/UDP
 * packets to the configured DNS server carrying a single-question query.
 */
object DnsMessage {
    const val TYPE_A = 1

    const val RCODE_NOERROR = 0
    const val RCODE_SERVFAIL = 2
    const val RCODE_NXDOMAIN = 3

    private const val IPV4_HEADER = 20
    private const val UDP_HEADER = 8
    private const val DNS_HEADER = 12
    private const val CLASS_IN = 1
    private const val DNS_PORT = 53
    private const val PROTOCOL_UDP = 17
    private const val MAX_NAME = 255

    fun parseQuery(packet: ByteArray, dnsServer: ByteArray): DnsQuery? {
        if (packet.size < IPV4_HEADER + UDP_HEADER + DNS_HEADER) return null
        if (packet[0].toInt().ushr(4) != 4) return null

        // The low nibble counts 32-bit words, so 0x45 gives 20 bytes.
        val ipHeaderLength = (packet[0].toInt() and 0x0f) * 4
        if (ipHeaderLength < IPV4_HEADER) return null
        if (packet[9].toInt() and 0xff != PROTOCOL_UDP) return null
        // The mask keeps the more-fragments bit and the fragment offset, so any fragment is
        // rejected; only the don't-fragment bit 0x4000 may be set.
        if (u16(packet, 6) and 0x3fff != 0) return null
        for (index in 0 until 4) {
            // Compares the destination address bytes 16–19; dnsServer needs at least 4 bytes.
            if (packet[16 + index] != dnsServer[index]) return null
        }

        // Capping at the array size keeps a header that claims more bytes than were read from
        // sending later reads past the end.
        val totalLength = minOf(u16(packet, 2), packet.size)
        val udpOffset = ipHeaderLength
        if (udpOffset + UDP_HEADER > totalLength) return null
        if (u16(packet, udpOffset + 2) != DNS_PORT) return null

        val udpLength = u16(packet, udpOffset + 4)
        // Guarantees a payload of at least 12 bytes, so the header reads below stay in bounds.
        if (udpLength < UDP_HEADER + DNS_HEADER || udpOffset + udpLength > totalLength) return null

        val payload = packet.copyOfRange(udpOffset + UDP_HEADER, udpOffset + udpLength)
        // A set QR bit marks a response, so only queries pass; QDCOUNT must then be exactly 1.
        if (payload[2].toInt() and 0x80 != 0) return null
        if (u16(payload, 4) != 1) return null

        val nameResult = readName(payload, DNS_HEADER) ?: return null
        val typeOffset = nameResult.second
        // QTYPE and QCLASS need four bytes after the name.
        if (typeOffset + 4 > payload.size) return null

        return DnsQuery(
            sourceAddress = packet.copyOfRange(12, 16),
            sourcePort = u16(packet, udpOffset),
            payload = payload,
            name = nameResult.first,
            type = u16(payload, typeOffset),
            questionEnd = typeOffset + 4,
        )
    }

    /**
     * Copies only the header and question, so the reply echoes the query ID and question with no
     * records.
     */
    fun localAnswer(query: DnsQuery, rcode: Int): ByteArray =
        query.payload.copyOfRange(0, query.questionEnd).apply {
            // 0x79 keeps the opcode and RD bits and clears AA and TC; 0x80 then sets QR.
            this[2] = ((this[2].toInt() and 0x79) or 0x80).toByte()
            // Sets RA and puts the rcode in the low nibble; NXDOMAIN (3) gives 0x83.
            this[3] = ((rcode and 0x0f) or 0x80).toByte()
            // QDCOUNT becomes 1 and the answer, authority and additional counts become 0, matching
            // the copied question.
            this[4] = 0
            this[5] = 1
            for (index in 6 until DNS_HEADER) this[index] = 0
        }

    fun isReplyTo(query: DnsQuery, reply: ByteArray): Boolean {
        if (reply.size < DNS_HEADER) return false
        // The first two bytes are the transaction ID.
        if (reply[0] != query.payload[0] || reply[1] != query.payload[1]) return false
        if (reply[2].toInt() and 0x80 == 0) return false
        if (u16(reply, 4) != 1) return false
        val name = readName(reply, DNS_HEADER) ?: return false
        // Names from readName are lower-cased on both sides; the type is not compared.
        return name.first == query.name
    }

    fun ipv4Answers(reply: ByteArray): List<Int> {
        if (reply.size < DNS_HEADER) return emptyList()
        val questions = u16(reply, 4)
        val answers = u16(reply, 6)
        var offset = DNS_HEADER

        repeat(questions) {
            // A bad question section yields an empty list, while trouble inside the answers
            // returns the addresses gathered so far.
            offset = skipName(reply, offset) ?: return emptyList()
            offset += 4
        }

        val out = ArrayList<Int>()
        repeat(answers) {
            offset = skipName(reply, offset) ?: return out
            // Each record has 10 fixed bytes after the name: type, class, TTL and RDLENGTH.
            if (offset + 10 > reply.size) return out
            val type = u16(reply, offset)
            val klass = u16(reply, offset + 2)
            val length = u16(reply, offset + 8)
            offset += 10
            if (offset + length > reply.size) return out
            if (type == TYPE_A && klass == CLASS_IN && length == 4) {
                out.add(
                    (reply[offset].toInt() and 0xff shl 24) or
                        (reply[offset + 1].toInt() and 0xff shl 16) or
                        (reply[offset + 2].toInt() and 0xff shl 8) or
                        (reply[offset + 3].toInt() and 0xff),
                )
            }
            // Records of other types are skipped by their RDLENGTH.
            offset += length
        }
        return out
    }

    /** Wraps DNS message bytes in an IPv4 + UDP response addressed to the original app. */
    fun wrapReply(query: DnsQuery, dnsServer: ByteArray, dns: ByteArray): ByteArray {
        val totalLength = IPV4_HEADER + UDP_HEADER + dns.size
        val packet = ByteArray(totalLength)
        // Version 4 with a 20-byte header and no options.
        packet[0] = 0x45
        put16(packet, 2, totalLength)
        packet[6] = 0x40 // Don't fragment.
        packet[8] = 64
        packet[9] = PROTOCOL_UDP.toByte()
        // Source and destination are swapped relative to the query.
        dnsServer.copyInto(packet, 12, 0, 4)
        query.sourceAddress.copyInto(packet, 16, 0, 4)
        // Runs after every other IPv4 header field is set, while the checksum field is still zero
        // in the fresh array.
        put16(packet, 10, ipChecksum(packet))

        // The UDP checksum stays zero, which in IPv4 means no checksum was computed.
        put16(packet, 20, DNS_PORT)
        put16(packet, 22, query.sourcePort)
        put16(packet, 24, UDP_HEADER + dns.size)
        dns.copyInto(packet, IPV4_HEADER + UDP_HEADER)
        return packet
    }

    /** Returns the lower-cased DNS name and the offset of the first byte following it. */
    private fun readName(message: ByteArray, start: Int): Pair<String, Int>? {
        val name = StringBuilder()
        var offset = start
        // Set at the first compression pointer, so the returned offset follows the two-byte
        // pointer, not the labels it points to.
        var end = -1
        // Limits pointer hops to 16, so pointer loops end with null.
        var jumps = 0

        while (offset < message.size) {
            val length = message[offset].toInt() and 0xff
            when (length and 0xc0) {
                0x00 -> {
                    if (length == 0) {
                        if (end < 0) end = offset + 1
                        return name.toString().lowercase(Locale.ROOT) to end
                    }
                    if (offset + 1 + length > message.size) return null
                    if (name.isNotEmpty()) name.append('.')
                    // Each byte becomes one char, with no decoding.
                    for (index in 1..length) name.append((message[offset + index].toInt() and 0xff).toChar())
                    if (name.length > MAX_NAME) return null
                    offset += length + 1
                }
                0xc0 -> {
                    if (offset + 1 >= message.size || ++jumps > 16) return null
                    if (end < 0) end = offset + 2
                    // The 14-bit target of bytes 0xC0 0x0C is offset 12.
                    offset = ((length and 0x3f) shl 8) or (message[offset + 1].toInt() and 0xff)
                }
                else -> return null
            }
        }
        return null
    }

    /**
     * A pointer always ends a name, so the name ends two bytes after it without being followed.
     */
    private fun skipName(message: ByteArray, start: Int): Int? {
        var offset = start
        while (offset < message.size) {
            val length = message[offset].toInt() and 0xff
            when (length and 0xc0) {
                0x00 -> {
                    if (length == 0) return offset + 1
                    offset += length + 1
                }
                0xc0 -> return if (offset + 2 <= message.size) offset + 2 else null
                else -> return null
            }
        }
        return null
    }

    private fun ipChecksum(packet: ByteArray): Int {
        var sum = 0
        for (offset in 0 until IPV4_HEADER step 2) sum += u16(packet, offset)
        // Folds carries back into the low 16 bits before the one's-complement inversion.
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        return sum.inv() and 0xffff
    }

    /**
     * Unsigned and unchecked; callers must make sure that offset + 1 is inside the array.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    private fun put16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value ushr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }
}
