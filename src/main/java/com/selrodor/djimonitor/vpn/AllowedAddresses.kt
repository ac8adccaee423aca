package com.selrodor.djimonitor.vpn

import com.selrodor.djimonitor.core.AppLog

/**
 * The remote addresses the kept traffic may reach.
 *
 * The tunnel routes everything except these.
 */
object AllowedAddresses {

    private const val TAG = "AllowedAddresses"

    // Upper bound on the number of granted addresses.
    private const val MAX = 256

    // Kept in insertion order.
    private val addresses = LinkedHashSet<Int>()

    /** Adds the public addresses of [found] that are not already present. Returns true on change. */
    @Synchronized
    fun addAll(found: Collection<Int>): Boolean {
        var changed = false
        for (address in found) {
            if (!isPublic(address)) continue
            if (address in addresses) continue
            // The cap is checked after the public and duplicate tests. Once it is reached, the
            // rest of found is dropped.
            if (addresses.size >= MAX) {
                AppLog.w(TAG, "The allowed address list is full; a new address was not added.")
                break
            }
            addresses.add(address)
            changed = true
        }
        return changed
    }

    /**
     * Returns a copy, so callers iterate without holding the lock.
     */
    @Synchronized fun snapshot(): List<Int> = addresses.toList()

    @Synchronized fun clear() = addresses.clear()

    // Only public addresses become a granted route. Unspecified, private, loopback, link-local,
    // carrier-grade NAT, multicast and reserved ranges are left out.
    private fun isPublic(address: Int): Boolean {
        val a = (address ushr 24) and 0xFF
        val b = (address ushr 16) and 0xFF
        return a != 0 && a != 10 && a != 127 && a < 224 &&
            !(a == 169 && b == 254) &&
            !(a == 172 && b in 16..31) &&
            !(a == 192 && b == 168) &&
            !(a == 100 && b in 64..127)
    }
}
