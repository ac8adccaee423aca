/*
 * Exercises the core timing rules on Robolectric's controllable clock: password lockout backoff,
 * the unlock and own-install windows, and log-file rotation. skip() moves the system clock
 * forward. reboot() raises the global boot count that BootClock reads, so the code under test sees
 * a new boot without the device restarting.
 */
package com.selrodor.djimonitor.core

import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun skip(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
    /**
     * Sets BOOT_COUNT one higher than BootClock currently reports.
     */
    private fun reboot() = Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, BootClock.bootCount(app) + 1)

    @Test fun passwordLockout() {
        val p = PasswordStore(app)
        p.set("secret1")
        // The first three wrong passwords add no lockout.
        repeat(3) { assertFalse(p.verify("wrong")) }
        assertEquals(0L, p.lockoutRemainingMs())
        assertFalse(p.verify("wrong"))
        // The fourth failure starts a 5 s lockout, during which even the right password is
        // refused.
        assertEquals(5_000L, p.lockoutRemainingMs())
        assertFalse(p.verify("secret1"))
        skip(5_000)
        assertFalse(p.verify("wrong"))
        skip(4_000)
        // The next failure set a 10 s lockout, so 6 s remain after 4 s.
        assertEquals(6_000L, p.lockoutRemainingMs())
        reboot()
        // After a reboot, the remaining time starts again from the full 10 s instead of being
        // dropped.
        assertEquals(10_000L, p.lockoutRemainingMs())
        // Each further failure doubles the lockout until it stays at the 300 s cap.
        for (expected in listOf(20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L)) {
            skip(p.lockoutRemainingMs())
            assertFalse(p.verify("wrong"))
            assertEquals(expected, p.lockoutRemainingMs())
        }
        skip(300_000)
        assertTrue(p.verify("secret1"))
        assertEquals(0L, p.lockoutRemainingMs())
        // A correct password resets the count, so a single wrong try gives no lockout.
        assertFalse(p.verify("wrong"))
        assertEquals(0L, p.lockoutRemainingMs())
    }

    @Test fun windows() {
        val s = ProtectionSettings(app)
        s.unlock()
        // The unlock window lasts exactly five minutes: it still holds one millisecond before, and
        // it closes at the mark.
        skip(5 * 60_000 - 1)
        assertTrue(s.isUnlocked())
        skip(1)
        assertFalse(s.isUnlocked())
        s.unlock()
        s.lockNow()
        assertFalse(s.isUnlocked())
        s.allowOwnInstall(1_000)
        skip(999)
        assertTrue(s.isOwnInstallAllowed())
        skip(1)
        assertFalse(s.isOwnInstallAllowed())
        s.allowOwnInstall(1_000)
        s.endOwnInstall()
        assertFalse(s.isOwnInstallAllowed())
        s.unlock()
        s.allowOwnInstall(1_000)
        // A reboot ends both windows.
        reboot()
        assertFalse(s.isUnlocked() || s.isOwnInstallAllowed())
    }

    @Test fun appLog() {
        val mark = "mark ${System.nanoTime()}"
        AppLog.i("T", mark)
        val dir = File(app.filesDir, "logs")
        assertTrue(AppLog.readAll().contains(mark) && File(dir, "app.log").readText().contains(mark))
        // About 530 KB of log lines forces a rotation to app.log.1, while readAll still ends with
        // the newest line in level, tag, message form.
        repeat(530) { AppLog.w("T", "x".repeat(1_000)) }
        AppLog.i("T", "last $mark")
        assertTrue(File(dir, "app.log.1").exists())
        assertTrue(AppLog.readAll().endsWith("I T: last $mark\n"))
    }
}
