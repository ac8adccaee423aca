/*
 * Runs BlockVpnService under Robolectric with the Builder, the tunnel pipe and the service
 * shadowed, and talks to it by writing raw IPv4/UDP DNS packets into the tunnel. start() grants
 * VPN consent, lets ProtectionController request the service, and drives the resulting start
 * intent. The tests then inspect the Builder's addresses, routes and excluded apps, send DNS
 * queries answered by a DnsResponder on loopback, and follow the service through revoke and stop.
 * AllowedAddresses and NetworkLog are process-wide, so tests clear the first or compare against
 * counts read beforehand.
 */
package com.selrodor.djimonitor.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import com.selrodor.djimonitor.ProtectionController
import com.selrodor.djimonitor.R
import com.selrodor.djimonitor.core.ProtectionSettings
import com.selrodor.djimonitor.stubs.DnsResponder
import com.selrodor.djimonitor.stubs.ShadowBlockVpnService
import com.selrodor.djimonitor.stubs.ShadowOsPipe
import com.selrodor.djimonitor.stubs.ShadowVpnBuilder
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

fun ip(a: String) = ByteBuffer.wrap(InetAddress.getByName(a).address).int

/** IPv4/UDP from 10.255.255.2:5353 to the block's DNS server (UDP checksum 0, DNS id 7), asking for [name]. */
fun dnsQuery(name: String, type: Int = 1): ByteArray {
    // The IPv4, UDP and DNS headers take 20, 8 and 12 bytes, the name takes its length plus 2 as
    // labels, and type and class take 4, so "a.com" gives 51 bytes.
    val n = 46 + name.length
    // IPv4 version 4 with a five-word header, TTL 64, protocol 17 (UDP) and a zero header
    // checksum. The UDP length is the packet length less the IPv4 header, and DNS flags 0x100 ask
    // for recursion with one question.
    val b = ByteBuffer.allocate(n).put(byteArrayOf(0x45, 0)).putShort(n.toShort()).putInt(0).put(byteArrayOf(64, 17, 0, 0))
        .putInt(ip("10.255.255.2")).putInt(ip("10.255.255.53")).putShort(5353).putShort(53).putShort((n - 20).toShort())
        .putInt(7).putShort(0x100).putShort(1).putInt(0).putShort(0)
    // Each dot-separated part becomes a length byte followed by its characters. The lengths count
    // characters, so the name must be ASCII.
    name.split('.').forEach { b.put(it.length.toByte()).put(it.toByteArray()) }
    return b.put(0).putShort(type.toShort()).putShort(1).array()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowOsPipe::class, ShadowBlockVpnService::class])
class BlockVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use sees the newest Builder, including one built again after a restart.
     */
    private val b get() = ShadowVpnBuilder.latest!!
    private var dns: DnsResponder? = null

    @After
    fun end() {
        dns?.close()
    }

    /**
     * The start intent the controller queues is fed to a freshly built service with start id 1.
     */
    private fun start() = ShadowVpnService.setPrepareResult(null).run {
        ProtectionController.startBlocking(app)
        Robolectric.buildService(BlockVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun ask(name: String, type: Int = 1): ByteArray {
        b.tun!!.send(dnsQuery(name, type))
        // Polls up to 80 times with a 100 ms wait each time, and firstNotNullOf throws if no reply
        // comes.
        return (1..80).firstNotNullOf { b.tun!!.receive(100) }
    }

    /**
     * Low four bits of the DNS flags, at 28 bytes of IPv4 and UDP headers plus 3: the response
     * code.
     */
    private fun ByteArray.rcode() = this[31].toInt() and 15

    private fun v4(routes: List<Pair<InetAddress, Int>>) = routes.filter { it.first is Inet4Address }

    /**
     * True when some IPv4 route's prefix contains the address. The xor keeps the differing bits
     * and the shift drops the host part; for /0 the shift by 32 leaves 0, so it covers everything.
     */
    private fun covers(routes: List<Pair<InetAddress, Int>>, a: String) =
        v4(routes).any { (r, p) -> (ip(r.hostAddress!!) xor ip(a)).toLong() and 0xffffffffL shr 32 - p == 0L }

    @Test
    fun startBuildsTunnel() {
        val pkgs = listOf("com.maps", "com.fly")
        pkgs.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        // com.gone is not installed and is left out of the excluded apps, while the app's own
        // package is excluded.
        ProtectionSettings(app).extraAllowedPackages = pkgs.toSet() + app.packageName + "com.gone"
        AllowedAddresses.clear()
        AllowedAddresses.addAll(listOf(ip("8.8.8.8")))
        val c = start()
        val a = { s: String, p: Int -> InetAddress.getByName(s) to p }
        assertEquals(listOf(a("10.255.255.2", 32), a("fd00:ffff::2", 128)), b.addresses)
        assertEquals(listOf(InetAddress.getByName("10.255.255.53")), b.dnsServers)
        // IPv6 is routed whole, and the allowed IPv4 address stays outside the routes.
        assertTrue(a("::", 0) in b.routes && !covers(b.routes, "8.8.8.8"))
        assertEquals(32, v4(b.routes).size)
        assertEquals((pkgs + app.packageName).sorted(), b.disallowed.sorted())
        assertTrue(BlockVpnService.running)
        val n = shadowOf(c.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_running), n.extras.getString(Notification.EXTRA_TEXT))
        c.destroy()
    }

    @Test
    fun filtersDns() {
        val server = InetAddress.getByName("127.0.0.35")
        dns = DnsResponder(server, mapOf("www.dji.com" to "203.0.113.7", "notdji.com" to "198.51.100.1"))
        DnsResponder.useForNetwork(app, server)
        AllowedAddresses.clear()
        val c = start()
        val (allowed, blocked) = NetworkLog.counts()
        val r = ask("www.dji.com")
        assertEquals(0, r.rcode())
        // The A record's address is in the last four bytes of the reply.
        assertEquals(ip("203.0.113.7"), ByteBuffer.wrap(r).getInt(r.size - 4))
        // A resolved allowed address is taken out of the tunnel routes.
        assertFalse(covers(b.routes, "203.0.113.7"))
        assertEquals(allowed + 1 to blocked, NetworkLog.counts())
        // A name outside the allowed domains gets NXDOMAIN (3).
        assertEquals(3, ask("notdji.com").rcode())
        val aaaa = ask("www.dji.com", 28)
        // An AAAA query for an allowed name gets no error and no answers; byte 35 is the low byte
        // of the answer count. The counts then show it added to neither side.
        assertEquals(0 to 0, aaaa.rcode() to aaaa[35].toInt())
        assertEquals(allowed + 1 to blocked + 1, NetworkLog.counts())
        // With nothing answering at the new upstream address, the reply is SERVFAIL (2).
        DnsResponder.useForNetwork(app, InetAddress.getByName("127.0.0.54"))
        assertEquals(2, ask("ftp.dji.com").rcode())
        c.destroy()
    }

    @Test
    fun domainsChangeForgetsAddresses() {
        AllowedAddresses.addAll(listOf(ip("8.8.8.8")))
        val c = start()
        // Changing the domains and redelivering the start intent drops learned addresses, so IPv4
        // is routed whole and the old domain is refused.
        ProtectionSettings(app).allowedDomains = setOf("dji.net")
        ProtectionController.onAllowedDomainsChanged(app)
        c.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(emptyList<Int>(), AllowedAddresses.snapshot())
        assertEquals(listOf(InetAddress.getByName("0.0.0.0") to 0), v4(b.routes))
        assertEquals(3, ask("www.dji.com").rcode())
        c.destroy()
    }

    @Test
    fun revokeAlertsOnlyWhileWanted() {
        val c = start()
        val title = app.getString(R.string.notification_revoked_title)
        val alerted = {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getString(Notification.EXTRA_TITLE) == title }
        }
        // With blocking no longer wanted, revoke closes the tunnel without an alert.
        ProtectionSettings(app).blockingWanted = false
        c.get().onRevoke()
        assertFalse(BlockVpnService.running || b.tun!!.isOpen || alerted())
        ProtectionSettings(app).blockingWanted = true
        c.startCommand(0, 2)
        assertTrue(BlockVpnService.running)
        // While blocking is wanted, revoke also posts the revoked alert.
        c.get().onRevoke()
        assertFalse(BlockVpnService.running || b.tun!!.isOpen)
        assertTrue(alerted())
        c.destroy()
    }

    @Test
    fun stopTearsTunnelDown() {
        val readers = { Thread.getAllStackTraces().keys.count { it.name == "block-vpn-reader" } }
        val c = start()
        val pipe = b.tun!!
        val n = readers()
        // stopBlocking asks the service to stop. destroy then closes the pipe, ends one reader
        // thread and leaves the foreground.
        ProtectionController.stopBlocking(app)
        assertEquals(BlockVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        c.destroy()
        assertFalse(BlockVpnService.running || pipe.isOpen)
        assertEquals(n - 1, readers())
        assertTrue(shadowOf(c.get()).isForegroundStopped)
    }
}
