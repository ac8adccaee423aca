package com.selrodor.djimonitor.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import android.util.Log

/**
 * The single place that translates "armed / released" into concrete Device Policy
 * Manager calls, so that the policy does not end up scattered across the app.
 */
class DeviceOwnerPolicy(private val context: Context) {

    private val dpm: DevicePolicyManager = context.getSystemService(DevicePolicyManager::class.java)
    val adminComponent: ComponentName = ComponentName(context, DjiMonitorAdminReceiver::class.java)

    val isAdminActive: Boolean get() = dpm.isAdminActive(adminComponent)

    val isDeviceOwner: Boolean get() = dpm.isDeviceOwnerApp(context.packageName)

    /**
     * Armed: the app may not be uninstalled, the always-on VPN runs in lockdown mode with
     * [allowedPackages] exempt, and the user restrictions are added. Returns false when the app
     * is not the device owner.
     */
    fun applyStrict(allowedPackages: Set<String>): Boolean {
        // A plain active admin gets none of these policies, and the false result tells the caller
        // so.
        if (!isDeviceOwner) return false

        // Each call is guarded on its own, so one refused policy does not keep the others from
        // being applied.
        guarded("uninstall block") { dpm.setUninstallBlocked(adminComponent, context.packageName, true) }
        guarded("always-on VPN") { setAlwaysOnVpn(allowedPackages) }
        restrictions().forEach { restriction ->
            guarded(restriction) { dpm.addUserRestriction(adminComponent, restriction) }
        }
        return true
    }

    /** Released: removes the policies that [applyStrict] sets. */
    fun clearStrict() {
        if (!isDeviceOwner) return

        // Lockdown is lifted first, so stopping the VPN afterwards does not cut the network.
        guarded("always-on VPN") { dpm.setAlwaysOnVpnPackage(adminComponent, null, false) }
        guarded("uninstall block") { dpm.setUninstallBlocked(adminComponent, context.packageName, false) }
        restrictions().forEach { restriction ->
            guarded(restriction) { dpm.clearUserRestriction(adminComponent, restriction) }
        }
    }

    /**
     * Gives up device ownership, or else removes the admin grant. Called after [clearStrict] as
     * the last step of the release.
     */
    fun relinquish() {
        // Device ownership is checked first; the admin grant is removed only when the app is not
        // the device owner.
        when {
            isDeviceOwner -> guarded("clear device owner") { dpm.clearDeviceOwnerApp(context.packageName) }
            isAdminActive -> guarded("remove admin") { dpm.removeActiveAdmin(adminComponent) }
        }
    }

    private fun setAlwaysOnVpn(allowedPackages: Set<String>) {
        // lockdown = true: if the VPN dies, nothing may get through.
        dpm.setAlwaysOnVpnPackage(adminComponent, context.packageName, true, allowedPackages)
    }

    /**
     * applyStrict and clearStrict share this list, so a restriction added here is also lifted on
     * release.
     */
    private fun restrictions() = listOf(
        UserManager.DISALLOW_CONFIG_VPN,
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_FACTORY_RESET,
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_APPS_CONTROL,
    )

    /** Runs one policy call; a failure is logged and never treated as fatal. */
    private fun guarded(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w(TAG, "Could not change $what: ${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "DeviceOwnerPolicy"
    }
}
