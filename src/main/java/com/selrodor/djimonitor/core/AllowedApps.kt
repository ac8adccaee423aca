package com.selrodor.djimonitor.core

import android.content.Context

/** The packages handed to [com.selrodor.djimonitor.admin.DeviceOwnerPolicy.applyStrict]. */
object AllowedApps {

    /** The extra allowed packages, without our own package. */
    fun effective(context: Context, settings: ProtectionSettings): Set<String> =
        settings.extraAllowedPackages - context.packageName
}
