package com.selrodor.djimonitor.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.selrodor.djimonitor.R

/** The app's device admin; [DeviceOwnerPolicy] applies the policies through it. */
class DjiMonitorAdminReceiver : DeviceAdminReceiver() {

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        context.getString(R.string.admin_disable_warning)
}
