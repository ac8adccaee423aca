/*
 * onReceive reads the install status and routes it. A missing status defaults to STATUS_FAILURE,
 * so it falls into the failure branch. Pending user action opens the installer's confirmation
 * screen and leaves the own-install state open, because the final status arrives in a later
 * broadcast. Success, any failure, or a confirmation request with no intent to show each call
 * endOwnInstall to close that state.
 */
package com.selrodor.djimonitor.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.ProtectionSettings

/**
 * Receives the installer's result after an update install.
 *
 * When the PackageInstaller asks for confirmation
 * (STATUS_PENDING_USER_ACTION), that screen is shown.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm == null) {
                    AppLog.w(TAG, "The installer asked for confirmation without a screen to show.")
                    ProtectionSettings(context).endOwnInstall()
                    return
                }
                AppLog.i(TAG, "Showing the install confirmation.")
                // The receiver's context is not an activity, so NEW_TASK is needed to start the
                // confirmation screen from here.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> {
                AppLog.i(TAG, "Update installed.")
                ProtectionSettings(context).endOwnInstall()
            }
            else -> {
                // Any status other than the two above ends up here, and a missing message is
                // logged as "null".
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                AppLog.w(TAG, "Update install failed: status $status, $msg")
                ProtectionSettings(context).endOwnInstall()
            }
        }
    }

    private companion object {
        const val TAG = "InstallResult"
    }
}
