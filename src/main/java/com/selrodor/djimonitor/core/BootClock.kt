package com.selrodor.djimonitor.core

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/** The clock of the countdowns: time since boot, and the boot it belongs to. */
object BootClock {

    /** Milliseconds since boot, sleep included; starts again at every boot. */
    fun now(): Long = SystemClock.elapsedRealtime()

    /** The system's count of boots, which tells one boot session from the next. */
    fun bootCount(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
}
