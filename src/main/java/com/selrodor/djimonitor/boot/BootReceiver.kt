package com.selrodor.djimonitor.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selrodor.djimonitor.ProtectionController
import com.selrodor.djimonitor.core.AppLog

/**
 * Restores the last known protection state after a reboot or an update of the app, without the
 * app being opened by hand.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so no other broadcast can trigger a restore.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        AppLog.i(TAG, "Received ${intent.action}.")
        // A failure is logged rather than thrown, so it never escapes onReceive.
        try {
            ProtectionController.restore(context)
        } catch (e: Exception) {
            AppLog.e(TAG, "Restoring the protection failed", e)
        }
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
