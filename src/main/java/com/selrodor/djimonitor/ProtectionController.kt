package com.selrodor.djimonitor

import android.content.Context
import android.net.VpnService
import com.selrodor.djimonitor.admin.DeviceOwnerPolicy
import com.selrodor.djimonitor.core.AllowedApps
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.ProtectionSettings
import com.selrodor.djimonitor.update.UpdateJobService
import com.selrodor.djimonitor.vpn.BlockVpnService

/**
 * Orchestrates everything that nudges the app into a different security mode: arming, the
 * release flow, the restore after an update or a boot, and reacting to changes in the allow-lists.
 */
object ProtectionController {

    private const val TAG = "ProtectionController"

    /** Turns the block on without arming the device. */
    fun startBlocking(context: Context) {
        AppLog.i(TAG, "Network block requested.")
        ProtectionSettings(context).blockingWanted = true
        BlockVpnService.start(context)
    }

    /** Turns the block off without touching the armed state. */
    fun stopBlocking(context: Context) {
        AppLog.i(TAG, "Network block switched off.")
        ProtectionSettings(context).blockingWanted = false
        BlockVpnService.stop(context)
    }

    /**
     * Arms protection: marks the settings as armed, locks them and applies the strict
     * device-owner policy for the effective allowed apps.
     */
    fun arm(context: Context) {
        AppLog.i(TAG, "Protection armed.")
        val settings = ProtectionSettings(context)
        settings.armed = true
        // The settings end up locked even when the policy below does nothing because the app is
        // not the device owner.
        settings.lockNow()
        DeviceOwnerPolicy(context).applyStrict(AllowedApps.effective(context, settings))
    }

    /** Removes protection again. */
    fun releaseAll(context: Context) {
        AppLog.i(TAG, "Protection removed.")
        val settings = ProtectionSettings(context)
        // Both flags are cleared before any policy is lifted, so a restore after an interrupted
        // release does not bring the block or the armed state back.
        settings.armed = false
        settings.blockingWanted = false
        settings.lockNow()

        val policy = DeviceOwnerPolicy(context)
        // This must run before relinquish: once device ownership is gone, clearStrict returns
        // without undoing anything.
        policy.clearStrict()
        BlockVpnService.stop(context)
        // Without this the app stays device owner (or an active admin).
        policy.relinquish()
    }

    /** After the allow-list of apps has been edited. */
    fun onAllowedAppsChanged(context: Context) {
        val settings = ProtectionSettings(context)
        // A stopped block stays stopped; editing the list never starts it.
        if (BlockVpnService.running) BlockVpnService.reload(context)
        if (settings.armed) {
            DeviceOwnerPolicy(context).applyStrict(AllowedApps.effective(context, settings))
        }
    }

    /** After the allowed-domain list has been edited: reloads a running block, forgetting the allowed addresses. */
    fun onAllowedDomainsChanged(context: Context) {
        if (BlockVpnService.running) BlockVpnService.reload(context, forgetAddresses = true)
    }

    /**
     * Called after a boot or an update of the app: brings any enabled block and the security
     * mode into effect again, without the app being opened by hand.
     */
    fun restore(context: Context) {
        val settings = ProtectionSettings(context)
        AppLog.i(TAG, "Restoring: blocking=${settings.blockingWanted} armed=${settings.armed}")

        // Clears any own-install state left over from before.
        settings.endOwnInstall()
        UpdateJobService.schedule(context)

        if (settings.blockingWanted) {
            // The VPN grant may have been withdrawn; the rest of the restoration still goes through.
            if (VpnService.prepare(context) == null) {
                BlockVpnService.start(context)
            } else {
                AppLog.w(TAG, "The VPN permission is missing, so the block could not be restored.")
            }
        }
        // This runs even when the VPN grant is missing, so the armed policies still come back.
        if (settings.armed) {
            DeviceOwnerPolicy(context).applyStrict(AllowedApps.effective(context, settings))
        }
    }
}
