package com.selrodor.djimonitor.vpn

import java.net.InetAddress

/** Converts allowed IPv4 addresses to the route set covering every other address. */
object RouteSet {
    class Route(val address: InetAddress, val prefixLength: Int)

    /**
     * Returns CIDR blocks covering every IPv4 address except [allowed] and loopback (127/8), which
     * never enters a VPN and which the platform's Builder refuses as a route.
     * A binary search over the sorted addresses tests each candidate block.
     */
    fun ipv4Complement(allowed: Collection<Int>): List<Route> {
        val sorted = allowed
            .map { it.toLong() and 0xffff_ffffL }
            .distinct()
            .sorted()
            .toLongArray()
        val out = ArrayList<Route>()
        cover(0L, 0, sorted, out)
        return out
    }

    private fun cover(start: Long, prefix: Int, allowed: LongArray, out: MutableList<Route>) {
        // At prefix 0 the block spans 2^32 addresses, which needs a Long.
        val size = 1L shl (32 - prefix)
        if (!containsAny(allowed, start, start + size)) {
            // An aligned block starting in 127/8 lies wholly inside it.
            if (start ushr 24 != 127L) out.add(Route(toAddress(start), prefix))
            return
        }
        // A /32 holding an allowed address is left out of the result.
        if (prefix == 32) return
        cover(start, prefix + 1, allowed, out)
        cover(start + (size ushr 1), prefix + 1, allowed, out)
    }

    private fun containsAny(values: LongArray, from: Long, until: Long): Boolean {
        var lo = 0
        var hi = values.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (values[mid] < from) lo = mid + 1 else hi = mid
        }
        // lo is the first value not below from; the block holds an allowed address when that value
        // is below until.
        return lo < values.size && values[lo] < until
    }

    private fun toAddress(value: Long): InetAddress =
        InetAddress.getByAddress(
            byteArrayOf(
                (value ushr 24).toByte(),
                (value ushr 16).toByte(),
                (value ushr 8).toByte(),
                value.toByte(),
            ),
        )
}
