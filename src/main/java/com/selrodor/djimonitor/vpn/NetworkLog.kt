package com.selrodor.djimonitor.vpn

import kotlin.collections.ArrayDeque

/**
 * In-memory record of the DNS lookups the VPN evaluated, with running
 * counts of allowed and blocked lookups.
 */
object NetworkLog {
    private const val MAX_ENTRIES = 200
    private const val REPEAT_WINDOW_MS = 5_000L

    enum class Verdict { ALLOWED, BLOCKED, FAILED }

    class Entry(val timeMs: Long, val name: String, val verdict: Verdict)

    private val entries = ArrayDeque<Entry>()
    private var allowed = 0L
    private var blocked = 0L

    @Synchronized
    fun record(name: String, verdict: Verdict) {
        val now = System.currentTimeMillis()
        // Counters grow on every call, even when the row below is collapsed; FAILED counts as
        // neither.
        when (verdict) {
            Verdict.ALLOWED -> allowed += 1
            Verdict.BLOCKED -> blocked += 1
            Verdict.FAILED -> {}
        }
        // Repeats of the same lookup with the same verdict within the window
        // are collapsed into one row of history.
        val last = entries.lastOrNull()
        // Only the newest entry is compared, so alternating names are never collapsed.
        if (last != null && last.name == name && last.verdict == verdict &&
            now - last.timeMs < REPEAT_WINDOW_MS
        ) return
        entries.addLast(Entry(now, name, verdict))
        if (entries.size > MAX_ENTRIES) entries.removeFirst()
    }

    /**
     * Returns a snapshot, newest entry first.
     */
    @Synchronized
    fun recent(): List<Entry> = entries.toList().reversed()

    @Synchronized
    fun counts(): Pair<Long, Long> = allowed to blocked
}
