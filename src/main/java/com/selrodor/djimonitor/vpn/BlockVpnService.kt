package com.selrodor.djimonitor.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import com.selrodor.djimonitor.MainActivity
import com.selrodor.djimonitor.R
import com.selrodor.djimonitor.core.AllowedApps
import com.selrodor.djimonitor.core.AllowedDomains
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.ProtectionSettings
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class BlockVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null
    private var reader: TunnelReader? = null
    private val lock = Any()

    @Volatile
    private var lookups: ExecutorService? = null

    @Volatile
    private var domains: Set<String> = emptySet()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This comes first on every start, even when the tunnel then fails, since
        // startForegroundService requires startForeground soon after.
        enterForeground()

        // shutdown() nulls the pool, so a later start creates a new one.
        if (lookups == null) {
            lookups = Executors.newFixedThreadPool(LOOKUP_THREADS)
        }

        val up: Boolean
        synchronized(lock) {
            up = if (intent?.action == ACTION_RELOAD) {
                if (intent.getBooleanExtra(EXTRA_FORGET_ADDRESSES, false)) {
                    AllowedAddresses.clear()
                }
                rebuildLocked()
            } else {
                // An ordinary start rebuilds only when no tunnel is up yet.
                tunnel != null || rebuildLocked()
            }
        }

        if (!up) {
            AppLog.w(TAG, "The VPN permission is not granted; the block did not start.")
            shutdown()
            stopSelf()
            // Not sticky, so the system does not restart a service that lacks the permission.
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    /**
     * Called when the system takes the VPN away without being asked. Stops the block and tells
     * the user if the block was still wanted.
     */
    override fun onRevoke() {
        AppLog.w(TAG, "The VPN was revoked.")
        shutdown()
        notifyRevoked()
        stopSelf()
        super.onRevoke()
    }

    /**
     * Builds the tunnel from the current settings and swaps it in; called with [lock] held.
     * Returns false when no new tunnel was established and no earlier one is up.
     */
    private fun rebuildLocked(): Boolean {
        val settings = ProtectionSettings(this)
        // Lookup threads read domains without the lock. Assigning a new set replaces it in one
        // step.
        domains = settings.allowedDomains

        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setBlocking(true)
            .setMtu(MTU)
            .addAddress(TUNNEL_ADDRESS_V4, 32)
            .addAddress(TUNNEL_ADDRESS_V6, 128)
            // All IPv6 traffic enters the tunnel.
            .addRoute("::", 0)
            .addDnsServer(DNS_ADDRESS)
            // Opens the app from the system VPN settings.
            .setConfigureIntent(openAppIntent())

        // IPv4 enters the tunnel everywhere except at the allowed addresses.
        for (route in RouteSet.ipv4Complement(AllowedAddresses.snapshot())) {
            builder.addRoute(route.address, route.prefixLength)
        }

        builder.addDisallowedApplication(packageName)
        AllowedApps.effective(this, settings).forEach { pkg ->
            try {
                builder.addDisallowedApplication(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
                // A package can vanish between the list and this call.
                AppLog.i(TAG, "Skipping ${pkg}: not installed.")
            }
        }

        // A failed or null establish keeps the old tunnel. The result is then true only if one is
        // still up.
        val next = try {
            builder.establish()
        } catch (e: RuntimeException) {
            // A failed establish leaves any existing tunnel in place.
            AppLog.w(TAG, "Establishing the tunnel failed: ${e.javaClass.simpleName}")
            null
        } ?: return tunnel != null

        // The old tunnel is closed only after its reader has stopped.
        val nextReader = TunnelReader(next).also { it.start() }
        val old = tunnel
        val oldReader = reader
        // Fields are swapped with the lock held, and writeToTunnel waits on the same lock, so
        // later replies go to the new tunnel.
        tunnel = next
        reader = nextReader
        // The old reader is joined before its descriptor closes, so it never polls a closed fd.
        // The join holds the lock for up to READER_JOIN_MS.
        oldReader?.stopAndJoin()
        closeQuietly(old)
        if (!running) AppLog.i(TAG, "Network block started.")
        running = true
        return true
    }

    private fun shutdown() {
        if (running) AppLog.i(TAG, "Network block stopped.")
        synchronized(lock) {
            running = false
            reader?.stopAndJoin()
            reader = null
            closeQuietly(tunnel)
            tunnel = null
        }
        // Queued lookups are discarded and running ones interrupted. Their replies find tunnel
        // null and are dropped.
        lookups?.shutdownNow()
        lookups = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun closeQuietly(pfd: ParcelFileDescriptor?) {
        try {
            pfd?.close()
        } catch (e: IOException) {
            AppLog.w(TAG, "Closing the tunnel failed: ${e.javaClass.simpleName}")
        }
    }

    private inner class TunnelReader(private val pfd: ParcelFileDescriptor) {
        @Volatile private var active = true

        private val thread = Thread(::loop, "block-vpn-reader")

        fun start() = thread.start()

        /** Requests a stop and waits up to [READER_JOIN_MS] for the loop to end. */
        fun stopAndJoin() {
            active = false
            try {
                // Bounded, so a stuck reader cannot hold up the caller for long.
                thread.join(READER_JOIN_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        private fun loop() {
            val fd = pfd.fileDescriptor
            val buffer = ByteArray(PACKET_BUFFER_BYTES)
            val poll = StructPollfd().apply {
                this.fd = fd
                events = OsConstants.POLLIN.toShort()
            }
            // Error, hangup or an invalid descriptor means the tunnel fd is gone, so the loop
            // ends.
            val dead = (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL).toShort()

            while (active) {
                try {
                    // The pollfd is reused, so revents is reset. A timeout leaves it 0, and the
                    // loop rechecks active every POLL_TIMEOUT_MS.
                    poll.revents = 0
                    Os.poll(arrayOf(poll), POLL_TIMEOUT_MS)

                    val revents = poll.revents
                    if (revents.toInt() and dead.toInt() != 0) break

                    if (revents.toInt() and OsConstants.POLLIN != 0) {
                        val read = Os.read(fd, buffer, 0, buffer.size)
                        // The buffer is reused by the next read, so the lookup thread gets its own
                        // copy of exactly the bytes read.
                        if (read > 0) onPacket(buffer.copyOf(read))
                    }
                } catch (e: ErrnoException) {
                    // EINTR only means the poll or read was interrupted, so the loop retries.
                    if (e.errno == OsConstants.EINTR) continue
                    // An error after a requested stop is expected and is not logged.
                    if (active) AppLog.w(TAG, "The tunnel reader stopped: ${e.message}")
                    break
                } catch (e: IOException) {
                    if (active) AppLog.w(TAG, "The tunnel reader stopped: ${e.message}")
                    break
                }
            }
        }
    }

    private fun onPacket(packet: ByteArray) {
        // Only DNS queries to the tunnel's own server are answered. Every other packet read from
        // the tunnel is dropped here, which is what blocks the traffic.
        val query = DnsMessage.parseQuery(packet, DNS_ADDRESS_BYTES) ?: return
        try {
            // Lookups run off the reader thread because forward() can block for seconds. If the
            // pool is null, the query is dropped.
            lookups?.execute { answer(query) }
        } catch (e: RejectedExecutionException) {
            // shutdownNow() can land between the read and this call.
        }
    }

    private fun answer(query: DnsQuery) {
        val reply = when {
            !AllowedDomains.matches(query.name, domains) -> {
                NetworkLog.record(query.name, NetworkLog.Verdict.BLOCKED)
                DnsMessage.localAnswer(query, DnsMessage.RCODE_NXDOMAIN)
            }
            // Only A queries are forwarded; other types get an empty NOERROR answer.
            query.type != DnsMessage.TYPE_A ->
                DnsMessage.localAnswer(query, DnsMessage.RCODE_NOERROR)
            else -> resolveAllowed(query)
        }
        writeToTunnel(DnsMessage.wrapReply(query, DNS_ADDRESS_BYTES, reply))
    }

    private fun resolveAllowed(query: DnsQuery): ByteArray {
        val upstream = forward(query)
        if (upstream == null) {
            // No upstream server answered.
            NetworkLog.record(query.name, NetworkLog.Verdict.FAILED)
            return DnsMessage.localAnswer(query, DnsMessage.RCODE_SERVFAIL)
        }
        NetworkLog.record(query.name, NetworkLog.Verdict.ALLOWED)
        // New addresses are routed outside the tunnel, so the routes are rebuilt.
        if (AllowedAddresses.addAll(DnsMessage.ipv4Answers(upstream))) {
            // Skipped after shutdown, so a late lookup does not bring the tunnel back.
            synchronized(lock) { if (tunnel != null) rebuildLocked() }
        }
        return upstream
    }

    private fun writeToTunnel(packet: ByteArray) {
        synchronized(lock) {
            val out = tunnel ?: return
            try {
                Os.write(out.fileDescriptor, packet, 0, packet.size)
            } catch (e: ErrnoException) {
                AppLog.w(TAG, "Writing to the tunnel failed: ${e.message}")
            } catch (e: IOException) {
                AppLog.w(TAG, "Writing to the tunnel failed: ${e.message}")
            }
        }
    }

    private fun forward(query: DnsQuery): ByteArray? {
        for (server in upstreamServers()) {
            try {
                // If protect fails, use ends early and the next server is tried, so the query is
                // never sent through the tunnel.
                DatagramSocket().use { socket ->
                    // Keeps the query out of the tunnel.
                    if (!protect(socket)) return@use
                    // Each server gets up to 2 s. With two network servers and both fallbacks, a
                    // failing lookup can take 8 s before SERVFAIL.
                    socket.soTimeout = UPSTREAM_TIMEOUT_MS
                    socket.send(DatagramPacket(query.payload, query.payload.size, server, DNS_PORT))

                    val buffer = ByteArray(UPSTREAM_BUFFER_BYTES)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    // A mismatched reply is not waited on again on this server; the next one is
                    // asked.
                    val reply = buffer.copyOf(packet.length)

                    // A reply to another query must not be relayed to this one.
                    if (DnsMessage.isReplyTo(query, reply)) return reply
                }
            } catch (e: IOException) {
                AppLog.i(TAG, "DNS server ${server.hostAddress} did not answer: ${e.javaClass.simpleName}")
            }
        }
        return null
    }

    // The IPv4 DNS servers of the non-VPN networks with internet access, then the public fallbacks.
    private fun upstreamServers(): List<InetAddress> {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val servers = mutableListOf<InetAddress>()
        for (network in connectivity.allNetworks) {
            val caps = connectivity.getNetworkCapabilities(network) ?: continue
            // VPN networks, this one included, are skipped.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            val links = connectivity.getLinkProperties(network) ?: continue
            servers += links.dnsServers.filterIsInstance<Inet4Address>()
        }
        (System.getProperty(FALLBACK_DNS_PROPERTY)?.split(',') ?: FALLBACK_DNS).forEach { servers += InetAddress.getByName(it) }
        return servers.distinct()
    }

    private fun enterForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_running))
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_RUNNING, notification)
    }

    private fun notifyRevoked() {
        // Only a reason to act if the user still wanted the block to be running.
        if (!ProtectionSettings(this).blockingWanted) return

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS, getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        val notification = Notification.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.notification_revoked_title))
            .setContentText(getString(R.string.notification_revoked_text))
            .setContentIntent(openAppIntent())
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_REVOKED, notification)
    }

    /**
     * Every caller uses the same request code and intent, so all share one PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes it in place.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        private const val TAG = "BlockVpnService"
        private const val CHANNEL_STATUS = "status"
        private const val CHANNEL_ALERTS = "alerts"
        private const val NOTIFICATION_RUNNING = 1
        private const val NOTIFICATION_REVOKED = 2

        /** Asks the running block to rebuild its tunnel from current settings. */
        const val ACTION_RELOAD = "com.selrodor.djimonitor.action.RELOAD"

        // Clears the allowed addresses before the rebuild.
        private const val EXTRA_FORGET_ADDRESSES = "forget_addresses"

        private const val TUNNEL_ADDRESS_V4 = "10.255.255.2"
        private const val TUNNEL_ADDRESS_V6 = "fd00:ffff::2"

        // The tunnel's own DNS server; queries sent to it are answered by this service.
        private const val DNS_ADDRESS = "10.255.255.53"
        // Must match DNS_ADDRESS. 255 is written with toByte() since Byte tops out at 127.
        private val DNS_ADDRESS_BYTES = byteArrayOf(10, 255.toByte(), 255.toByte(), 53)

        private const val DNS_PORT = 53
        private const val MTU = 1500
        private const val UPSTREAM_TIMEOUT_MS = 2000
        private const val POLL_TIMEOUT_MS = 250

        // Longer than POLL_TIMEOUT_MS, so a stopping reader gets to see its flag.
        private const val READER_JOIN_MS = 1_000L
        // Larger than MTU, so a full packet fits in one read.
        private const val PACKET_BUFFER_BYTES = 32767
        private const val UPSTREAM_BUFFER_BYTES = 4096
        // At most four upstream lookups run at once; further queries wait in the queue.
        private const val LOOKUP_THREADS = 4

        private val FALLBACK_DNS = listOf("1.1.1.1", "8.8.8.8")
        // Points the fallbacks elsewhere, such as at this machine in a run without a real network.
        private const val FALLBACK_DNS_PROPERTY = "djimonitor.fallbackDns"

        /** True while the block is active. */
        @Volatile
        var running = false
            private set

        fun start(context: Context) {
            context.startForegroundService(Intent(context, BlockVpnService::class.java))
        }

        fun reload(context: Context, forgetAddresses: Boolean = false) {
            context.startForegroundService(
                Intent(context, BlockVpnService::class.java)
                    .setAction(ACTION_RELOAD)
                    .putExtra(EXTRA_FORGET_ADDRESSES, forgetAddresses),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BlockVpnService::class.java))
        }
    }
}
