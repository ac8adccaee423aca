/*
 * Stands in for VpnService.protect(DatagramSocket), which the host can't run (it reaches for
 * Android-only socket internals). This machine has no tunnel for a socket to be kept out of, so
 * an open socket counts as protected and a closed one, as on a device, does not. The rest of
 * ShadowVpnService (prepare, setPrepareResult) stays in force.
 */
package com.selrodor.djimonitor.stubs

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowBlockVpnService : ShadowVpnService() {

    @Implementation
    fun protect(socket: DatagramSocket): Boolean = !socket.isClosed
}
