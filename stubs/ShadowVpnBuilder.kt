/*
 * Stands in for the tun device behind VpnService.Builder, which the host lacks (its String forms
 * need Android's InetAddress, addDisallowedApplication the package service, and establish()
 * returns null). Keeps the addresses, routes, DNS servers and disallowed apps it is given, and
 * establish() returns a descriptor whose other end, a [TunPipe], the test holds.
 */
package com.selrodor.djimonitor.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.math.BigInteger
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<Pair<InetAddress, Int>>()
    val routes = mutableListOf<Pair<InetAddress, Int>>()
    val dnsServers = mutableListOf<InetAddress>()
    val disallowed = mutableListOf<String>()

    /** The test's end of the tunnel this builder established; null before establish(). */
    var tun: TunPipe? = null
        private set

    // getByName takes numeric addresses only here, so it never looks a name up.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += InetAddress.getByName(address) to prefixLength
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        addRoute(InetAddress.getByName(address), prefixLength)

    /** Like the platform's Builder, refuses a loopback route or one with bits set past its prefix ("Bad address"). */
    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder {
        val bits = address.address.size * 8
        require(!address.isLoopbackAddress && prefixLength in 0..bits && BigInteger(1, address.address).mod(BigInteger.ONE.shiftLeft(bits - prefixLength)).signum() == 0) {
            "Bad address"
        }
        routes += address to prefixLength
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += InetAddress.getByName(address)
        return builder
    }

    /** Throws NameNotFoundException for a package that is not installed, as the platform does. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    /** Null without the VPN grant, as on a device; otherwise a new tunnel. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val descriptor = ShadowOsPipe.open()
        tun = descriptor.pipe
        latest = this
        return descriptor
    }

    companion object {
        /** The builder of the most recently established tunnel. */
        @Volatile
        var latest: ShadowVpnBuilder? = null
            private set
    }
}
