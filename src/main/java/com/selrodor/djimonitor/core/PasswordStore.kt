package com.selrodor.djimonitor.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Guards the password protecting local access to the settings. Only the PBKDF2 hash is stored.
 *
 * After the free attempts, every wrong guess enlarges a cool-off period that a reboot does not
 * shorten.
 */
class PasswordStore(context: Context) {

    private val appContext = context.applicationContext

    private val prefs = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    val isSet: Boolean get() = prefs.contains(KEY_HASH)

    /** Sets a new password and removes any existing lockout. */
    fun set(password: String) {
        // A fresh salt is drawn on every set, so equal passwords never share a stored hash.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(derive(password, salt), Base64.NO_WRAP))
            .putInt(KEY_FAILURES, 0)
            .remove(KEY_LOCK_MS)
            .remove(KEY_LOCK_BOOT)
            .remove(KEY_LOCK_UNTIL)
            .remove(LEGACY_LOCKED_UNTIL) // legacy key
            .apply()
    }

    /**
     * Milliseconds until the next attempt is allowed; zero = may try.
     *
     * Measured on the clock of [BootClock] within the boot session in which the countdown was
     * stored. After a reboot the full lockout duration starts again, so rebooting never
     * shortens it.
     */
    fun lockoutRemainingMs(): Long {
        val duration = prefs.getLong(KEY_LOCK_MS, 0)
        if (duration <= 0) return 0
        val boot = BootClock.bootCount(appContext)
        // A countdown stored in another boot session, or not yet tied to one, cannot be compared
        // with BootClock.now(), so the full duration restarts in this session.
        if (prefs.getInt(KEY_LOCK_BOOT, NO_BOOT) != boot) {
            val until = BootClock.now() + duration
            prefs.edit().putInt(KEY_LOCK_BOOT, boot).putLong(KEY_LOCK_UNTIL, until).apply()
            return duration
        }
        return (prefs.getLong(KEY_LOCK_UNTIL, 0) - BootClock.now()).coerceAtLeast(0)
    }

    fun verify(password: String): Boolean {
        // An attempt during the lockout is refused without counting as a failure, so guessing
        // during the cool-off does not lengthen it.
        if (lockoutRemainingMs() > 0) return false

        // With no password set, verification always fails and counts no failure.
        val salt = Base64.decode(prefs.getString(KEY_SALT, null) ?: return false, Base64.NO_WRAP)
        val stored = Base64.decode(prefs.getString(KEY_HASH, null) ?: return false, Base64.NO_WRAP)
        // Constant-time comparison.
        val ok = MessageDigest.isEqual(stored, derive(password, salt))

        if (ok) {
            // KEY_LOCK_BOOT is left behind, which is harmless: lockoutRemainingMs returns zero as
            // soon as KEY_LOCK_MS is gone.
            prefs.edit().putInt(KEY_FAILURES, 0).remove(KEY_LOCK_MS).remove(KEY_LOCK_UNTIL).apply()
        } else {
            registerFailure()
        }
        return ok
    }

    private fun registerFailure() {
        val failures = prefs.getInt(KEY_FAILURES, 0) + 1
        prefs.edit().putInt(KEY_FAILURES, failures).apply {
            if (failures > FREE_ATTEMPTS) {
                // Doubles per further failure, ends up at the cap and stays there.
                val step = (failures - FREE_ATTEMPTS - 1).coerceIn(0, MAX_BACKOFF_STEPS)
                val duration = (BASE_LOCKOUT_MS shl step).coerceAtMost(MAX_LOCKOUT_MS)
                putLong(KEY_LOCK_MS, duration)
                // Tied to the boot session in which the countdown started.
                putInt(KEY_LOCK_BOOT, BootClock.bootCount(appContext))
                putLong(KEY_LOCK_UNTIL, BootClock.now() + duration)
            }
            apply()
        }
    }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            // This wipes the password chars held by the spec, even if the derivation throws.
            spec.clearPassword()
        }
    }

    companion object {
        const val MIN_LENGTH = 6

        private const val FILE = "password"
        private const val KEY_SALT = "salt"
        private const val KEY_HASH = "hash"
        private const val KEY_FAILURES = "failures"
        private const val KEY_LOCK_MS = "lock_duration_ms"
        private const val KEY_LOCK_BOOT = "lock_boot"
        private const val KEY_LOCK_UNTIL = "lock_until_elapsed"
        private const val LEGACY_LOCKED_UNTIL = "locked_until"
        private const val NO_BOOT = Int.MIN_VALUE

        private const val SALT_BYTES = 16
        private const val KEY_BITS = 256
        private const val ITERATIONS = 120_000
        private const val ALGORITHM = "PBKDF2WithHmacSHA256"

        /** This many wrong guesses are free. */
        private const val FREE_ATTEMPTS = 3
        private const val BASE_LOCKOUT_MS = 5_000L
        private const val MAX_LOCKOUT_MS = 5 * 60_000L
        private const val MAX_BACKOFF_STEPS = 6
    }
}
