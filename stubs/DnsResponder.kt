/*
 * Stands in for the network's DNS server, which the host lacks: a UDP responder on a loopback
 * address, port 53, answering A queries from the name -> IPv4 table it is given. A known name
 * asked for another type gets an empty NOERROR answer, an unknown one NXDOMAIN. [useForNetwork]
 * gives servers to the active network the way the platform reports them (INTERNET capability,
 * LinkProperties' DNS servers). close() stops it.
 */
package com.selrodor.djimonitor.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class DnsResponder(address: InetAddress, private val table: Map<String, String>) : Closeable {

    private val socket = DatagramSocket(InetSocketAddress(address, 53))

    init {
        Thread(::serve, "dns-responder").apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()

    private fun serve() {
        val buffer = ByteArray(512)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                val reply = reply(buffer.copyOf(packet.length)) ?: continue
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            } catch (e: IOException) {
                // close() ends the receive.
                return
            }
        }
    }

    /** The answer to [query], or null when it is not a single-question query. */
    private fun reply(query: ByteArray): ByteArray? {
        val header = ByteBuffer.wrap(query)
        if (query.size < 12 || header.getShort(2).toInt() and 0x8000 != 0 || header.getShort(4).toInt() != 1) return null
        val labels = mutableListOf<String>()
        var offset = 12
        while (true) {
            val length = query.getOrNull(offset)?.toInt() ?: return null
            if (length == 0) break
            // Plain labels only; compression has no place in a question.
            if (length !in 1..63 || offset + 1 + length > query.size) return null
            labels += String(query, offset + 1, length, Charsets.US_ASCII).lowercase()
            offset += length + 1
        }
        val questionEnd = offset + 5
        if (questionEnd > query.size) return null
        val type = header.getShort(offset + 1).toInt() and 0xffff
        val ip = table[labels.joinToString(".")]
        val answer = ip != null && type == TYPE_A

        val out = ByteBuffer.allocate(questionEnd + 16).put(query, 0, questionEnd)
        // QR and RA set, opcode and RD kept from the query, NXDOMAIN for an unknown name.
        out.putShort(2, (0x8080 or (header.getShort(2).toInt() and 0x7900) or if (ip == null) 3 else 0).toShort())
        out.putShort(6, (if (answer) 1 else 0).toShort()).putInt(8, 0)
        if (answer) {
            // The name is a pointer to the question's (offset 12); class IN, TTL 60 s.
            out.putShort(0xc00c.toShort()).putShort(TYPE_A.toShort()).putShort(1).putInt(60).putShort(4)
                .put(InetAddress.getByName(ip).address)
        }
        return out.array().copyOf(out.position())
    }

    companion object {
        private const val TYPE_A = 1

        /** Makes [servers] the DNS servers of the active network, which gets internet access. */
        fun useForNetwork(context: Context, vararg servers: InetAddress) {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val network = connectivity.activeNetwork
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(network, caps)
            shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { setDnsServers(servers.toList()) })
        }
    }
}
