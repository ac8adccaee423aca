/*
 * Stands in for the kernel side of the tun device: android.system.Os poll, read and write on a
 * tunnel descriptor made by [ShadowOsPipe.open] (for ShadowVpnBuilder.establish()) act as a packet
 * pipe whose other end is a [TunPipe] held by the test (on the host they return 0 and do nothing).
 * Packet boundaries are kept, as on a tun device. Other descriptors get the real Os.
 */
package com.selrodor.djimonitor.stubs

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.FileDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(Os::class)
class ShadowOsPipe {

    /** The real Os, for descriptors that are not a tunnel. */
    @ForType(Os::class)
    interface RealOs {
        @Static @Direct fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int
        @Static @Direct fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int
        @Static @Direct fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int
    }

    companion object {
        // FileDescriptor keeps Object's equality, so a tunnel is found by its very descriptor.
        private val pipes = ConcurrentHashMap<FileDescriptor, TunPipe>()
        private val lock = ReentrantLock()
        private val changed = lock.newCondition()

        /** A new tunnel: the descriptor for the service, whose [TunDescriptor.pipe] is the test's end. */
        fun open(): TunDescriptor = TunDescriptor(FileDescriptor(), TunPipe()).also { pipes[it.fileDescriptor] = it.pipe }

        internal fun <T> changing(block: () -> T): T = lock.withLock { block().also { changed.signalAll() } }

        /** Waits until [take] gives a value or [timeoutMs] passes (no limit when negative). */
        internal fun <T : Any> await(timeoutMs: Long, take: () -> T?): T? = lock.withLock {
            var left = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            var value = take()
            while (value == null && (timeoutMs < 0 || left > 0)) {
                if (timeoutMs < 0) changed.await() else left = changed.awaitNanos(left)
                value = take()
            }
            value
        }

        /** POLLIN while a packet waits, POLLNVAL once the descriptor is closed; waits up to the timeout otherwise. */
        @JvmStatic
        @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            if (fds.any { !pipes.containsKey(it.fd) }) return reflector(RealOs::class.java).poll(fds, timeoutMs)
            return await(timeoutMs.toLong()) {
                fds.count {
                    it.revents = when {
                        !pipes.getValue(it.fd).isOpen -> OsConstants.POLLNVAL
                        pipes.getValue(it.fd).toService.isNotEmpty() -> OsConstants.POLLIN and it.events.toInt()
                        else -> 0
                    }.toShort()
                    it.revents.toInt() != 0
                }.takeIf { it > 0 }
            } ?: 0
        }

        /** Blocks for the next packet, as a blocking tun does, and gives it whole (cut to byteCount). */
        @JvmStatic
        @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
            val pipe = pipes[fd] ?: return reflector(RealOs::class.java).read(fd, bytes, byteOffset, byteCount)
            val packet = await(-1) {
                if (!pipe.isOpen) throw ErrnoException("read", OsConstants.EBADF)
                pipe.toService.removeFirstOrNull()
            }!!
            val count = minOf(packet.size, byteCount)
            packet.copyInto(bytes, byteOffset, 0, count)
            return count
        }

        @JvmStatic
        @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
            val pipe = pipes[fd] ?: return reflector(RealOs::class.java).write(fd, bytes, byteOffset, byteCount)
            if (!pipe.isOpen) throw ErrnoException("write", OsConstants.EBADF)
            changing { pipe.fromService.addLast(bytes.copyOfRange(byteOffset, byteOffset + byteCount)) }
            return byteCount
        }
    }
}

/**
 * The tunnel's descriptor. It has no kernel descriptor behind it (the FileDescriptor only names the
 * pipe), and closing it closes the pipe: the platform's close would need java.io opened to
 * Robolectric on this JDK.
 */
class TunDescriptor internal constructor(private val fd: FileDescriptor, val pipe: TunPipe) : ParcelFileDescriptor(fd) {
    override fun getFileDescriptor() = fd

    override fun close() = ShadowOsPipe.changing { pipe.isOpen = false }

    // Nothing to release: the platform's finalizer would report the descriptor as never closed
    // (its guard knows only its own close) and reach that close.
    override fun finalize() {}
}

/** The test's end of a tunnel: what it sends the service reads, what the service writes it receives. */
class TunPipe internal constructor() {
    internal val toService = ArrayDeque<ByteArray>()
    internal val fromService = ArrayDeque<ByteArray>()

    /** False once the service has closed its descriptor. */
    @Volatile
    var isOpen = true
        internal set

    fun send(packet: ByteArray) = ShadowOsPipe.changing { toService.addLast(packet) }

    /** The next packet the service wrote, waiting up to [timeoutMs]; null if none came. */
    fun receive(timeoutMs: Long): ByteArray? = ShadowOsPipe.await(timeoutMs) { fromService.removeFirstOrNull() }
}
