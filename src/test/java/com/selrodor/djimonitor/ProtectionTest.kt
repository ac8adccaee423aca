/*
 * Checks how ProtectionController arms and releases device-owner policy, how boot broadcasts
 * restore it, and how the accessibility guard sends the user home from settings and installers.
 * Each test runs on the Robolectric application with the policy manager shadowed by
 * ShadowPolicyManager. Results are read back through DevicePolicyManager, UserManager and the
 * shadowed application. strict() is the shared check: the lockdown settings must be all on
 * together or all off together. ProtectionSettings holds the armed, unlock and own-install state,
 * which both the controller and the guard read.
 */
package com.selrodor.djimonitor

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.UserManager.*
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
import com.selrodor.djimonitor.admin.DeviceOwnerPolicy
import com.selrodor.djimonitor.admin.DjiMonitorAdminReceiver
import com.selrodor.djimonitor.boot.BootReceiver
import com.selrodor.djimonitor.core.ProtectionSettings
import com.selrodor.djimonitor.guard.GuardAccessibilityService
import com.selrodor.djimonitor.stubs.ShadowPolicyManager
import com.selrodor.djimonitor.vpn.BlockVpnService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPolicyManager::class])
class ProtectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val um = app.getSystemService(android.os.UserManager::class.java)
    private val s = ProtectionSettings(app)
    /**
     * Admin component that the tests make an active admin or device owner through the shadow
     * before they call the controller.
     */
    private val cn = DeviceOwnerPolicy(app).adminComponent
    /**
     * User restrictions that strict() expects the controller to add when armed as device owner,
     * and to remove on release.
     */
    private val rules = listOf(DISALLOW_CONFIG_VPN, DISALLOW_SAFE_BOOT, DISALLOW_FACTORY_RESET, DISALLOW_ADD_USER, DISALLOW_APPS_CONTROL)

    /**
     * Asserts that all lockdown policy is applied when on is true and none of it when false. The
     * expected lockdown whitelist is a.b and c.d, even when the extra allowed packages also hold
     * the app's own package, as they do in arm().
     */
    private fun strict(on: Boolean) {
        assertEquals(on, dpm.isUninstallBlocked(null, pkg))
        assertEquals(if (on) pkg else null, dpm.getAlwaysOnVpnPackage(cn))
        assertEquals(on, dpm.isAlwaysOnVpnLockdownEnabled(cn))
        assertEquals(if (on) setOf("a.b", "c.d") else null, dpm.getAlwaysOnVpnLockdownWhitelist(cn))
        rules.forEach { assertEquals(it, on, um.hasUserRestriction(it)) }
    }

    /**
     * Class name of the next service the application was asked to stop, or null if there is none.
     */
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    @Test fun arm() {
        s.extraAllowedPackages = setOf("a.b", "c.d", pkg)
        shadowOf(dpm).setActiveAdmin(cn)
        // With only an active admin, arming records the armed flag, but strict(false) shows that
        // no policy is applied.
        ProtectionController.arm(app)
        strict(false)
        assertTrue(s.armed)
        shadowOf(dpm).setDeviceOwner(cn)
        // An unlock window is opened first, so the later assertion shows that arming as device
        // owner also ends it.
        s.unlock()
        ProtectionController.arm(app)
        strict(true)
        assertTrue(s.armed && !s.isUnlocked())
        assertEquals(app.getString(R.string.admin_disable_warning), DjiMonitorAdminReceiver().onDisableRequested(app, Intent()))
    }

    @Test fun release() {
        s.extraAllowedPackages = setOf("a.b", "c.d")
        shadowOf(dpm).setDeviceOwner(cn)
        ProtectionController.startBlocking(app)
        ProtectionController.arm(app)
        s.unlock()
        // releaseAll must undo the policy, give up device ownership, stop the VPN service and
        // clear the armed, blocking-wanted and unlock state.
        ProtectionController.releaseAll(app)
        strict(false)
        assertFalse(dpm.isDeviceOwnerApp(pkg))
        assertEquals(BlockVpnService::class.java.name, stopped())
        assertFalse(s.armed || s.blockingWanted || s.isUnlocked())
        shadowOf(dpm).setActiveAdmin(cn)
        // A second release, while the app is only an active admin, removes that admin as well.
        ProtectionController.releaseAll(app)
        assertFalse(dpm.isAdminActive(cn))
    }

    @Test fun boot() {
        s.extraAllowedPackages = setOf("a.b", "c.d")
        shadowOf(dpm).setDeviceOwner(cn)
        s.blockingWanted = true
        s.armed = true
        val jobs = app.getSystemService(JobScheduler::class.java)
        // A null prepare result means VpnService consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        // Screen-on is not a boot event: nothing is started, scheduled or enforced.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(jobs.allPendingJobs.isEmpty())
        strict(false)
        // Boot completion runs with VPN consent. The package replacement runs after prepare starts
        // returning an Intent, so the service must not start, while the policy and the job must
        // still come back.
        for ((action, granted) in listOf(Intent.ACTION_BOOT_COMPLETED to true, Intent.ACTION_MY_PACKAGE_REPLACED to false)) {
            // Policy and jobs are cleared each round, so strict(true) and the single pending job
            // both come from this broadcast alone.
            DeviceOwnerPolicy(app).clearStrict()
            jobs.cancelAll()
            if (!granted) ShadowVpnService.setPrepareResult(Intent())
            BootReceiver().onReceive(app, Intent(action))
            assertEquals(granted, shadowOf(app).nextStartedService?.component?.className == BlockVpnService::class.java.name)
            strict(true)
            assertEquals(1, jobs.allPendingJobs.size)
        }
    }

    @Test fun guard() {
        val g = Robolectric.buildService(GuardAccessibilityService::class.java).create().get()
        // True when the event led to exactly one global action and that action was HOME. Counting
        // first ignores actions left by earlier events.
        fun left(p: String, type: Int = TYPE_WINDOW_STATE_CHANGED): Boolean {
            val n = shadowOf(g).globalActionsPerformed.size
            g.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = p })
            return shadowOf(g).globalActionsPerformed.drop(n) == listOf(GLOBAL_ACTION_HOME)
        }
        val set = "com.android.settings"
        val inst = "com.google.android.packageinstaller"
        assertFalse(left(set) || left(inst))
        s.armed = true
        // When armed, settings and both installer packages are sent home.
        assertTrue(left(set) && left(inst) && left("com.android.packageinstaller"))
        // Other packages, and events other than window-state changes, are left alone.
        assertFalse(left("com.example") || left(set, AccessibilityEvent.TYPE_VIEW_CLICKED))
        s.allowOwnInstall(60_000)
        // An own-install window lets the installer through but still keeps settings closed.
        assertTrue(left(set) && !left(inst))
        s.endOwnInstall()
        // While unlocked, nothing is sent home.
        s.unlock()
        assertFalse(left(set) || left(inst))

        val cr = app.contentResolver
        assertFalse(GuardAccessibilityService.isEnabled(app))
        // The enabled list holds colon-separated components. The replace turns the class name into
        // the short package/.rest form, placed after an unrelated entry.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/.X:" + g.javaClass.name.replace(pkg, "$pkg/"))
        assertTrue(GuardAccessibilityService.isEnabled(app))
        assertFalse(GuardAccessibilityService.isUsbDebuggingOn(app))
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1)
        assertTrue(GuardAccessibilityService.isUsbDebuggingOn(app))
    }
}
