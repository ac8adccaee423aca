package com.selrodor.djimonitor.core

import android.content.Context

/**
 * The protection state and the allow-lists, kept in the app's private preferences.
 *
 * The unlock and the own-install window are measured on [BootClock] and tied to the boot session
 * in which they opened, so a reboot closes both.
 */
class ProtectionSettings(context: Context) {

    private val appContext = context.applicationContext

    private val prefs = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var blockingWanted: Boolean
        get() = prefs.getBoolean(KEY_BLOCKING, false)
        set(value) = prefs.edit().putBoolean(KEY_BLOCKING, value).apply()

    var armed: Boolean
        get() = prefs.getBoolean(KEY_ARMED, false)
        set(value) = prefs.edit().putBoolean(KEY_ARMED, value).apply()

    var allowedDomains: Set<String>
        get() = prefs.getStringSet(KEY_DOMAINS, null)?.toSet() ?: AllowedDomains.DEFAULTS.toSet()
        set(value) = prefs.edit().putStringSet(KEY_DOMAINS, value).apply()

    var extraAllowedPackages: Set<String>
        get() = prefs.getStringSet(KEY_PACKAGES, null)?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_PACKAGES, value).apply()

    /** Whether the password was given within the last [UNLOCK_WINDOW_MS]. */
    fun isUnlocked(): Boolean = isOpen(KEY_UNLOCKED)

    /** Called after a correct password. */
    fun unlock() = open(KEY_UNLOCKED, UNLOCK_WINDOW_MS)

    fun lockNow() = close(KEY_UNLOCKED)

    /** Lets the package installer through the guard for [ms], so the app's own update can be confirmed. */
    fun allowOwnInstall(ms: Long) = open(KEY_OWN_INSTALL, ms)

    fun endOwnInstall() = close(KEY_OWN_INSTALL)

    fun isOwnInstallAllowed(): Boolean = isOpen(KEY_OWN_INSTALL)

    private fun open(key: String, ms: Long) = prefs.edit()
        .putLong(key, BootClock.now() + ms)
        .putInt(key + BOOT_SUFFIX, BootClock.bootCount(appContext))
        .apply()

    private fun close(key: String) = prefs.edit().remove(key).remove(key + BOOT_SUFFIX).apply()

    private fun isOpen(key: String): Boolean =
        prefs.getInt(key + BOOT_SUFFIX, NO_BOOT) == BootClock.bootCount(appContext) &&
            BootClock.now() < prefs.getLong(key, 0)

    private companion object {
        const val FILE = "protection"
        const val KEY_BLOCKING = "blocking_wanted"
        const val KEY_ARMED = "armed"
        const val KEY_DOMAINS = "allowed_domains"
        const val KEY_PACKAGES = "extra_allowed_packages"
        const val KEY_UNLOCKED = "unlocked_until"
        const val KEY_OWN_INSTALL = "own_install_until"
        const val BOOT_SUFFIX = "_boot"
        const val NO_BOOT = Int.MIN_VALUE

        const val UNLOCK_WINDOW_MS = 5 * 60_000L
    }
}
