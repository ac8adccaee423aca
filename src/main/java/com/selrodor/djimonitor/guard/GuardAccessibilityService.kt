package com.selrodor.djimonitor.guard

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.ProtectionSettings

/**
 * While protection is armed and locked, leaves the system settings and the package installer as
 * soon as they come to the front, so the block, the admin grant and the app stay. The installer
 * is let through during the own-install window, so the app's own update can be confirmed.
 */
class GuardAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        val installer = pkg in INSTALLERS
        if (!installer && pkg !in SETTINGS) return

        val settings = ProtectionSettings(this)
        if (!settings.armed || settings.isUnlocked()) return
        if (installer && settings.isOwnInstallAllowed()) return

        AppLog.w(TAG, "Left $pkg: protection is armed and locked.")
        performGlobalAction(GLOBAL_ACTION_HOME)
    }

    override fun onInterrupt() {}

    companion object {
        private const val TAG = "Guard"
        private val SETTINGS = setOf("com.android.settings")
        private val INSTALLERS = setOf("com.android.packageinstaller", "com.google.android.packageinstaller")

        /** Whether the user has switched this service on in the accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val self = ComponentName(context, GuardAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }

        fun isUsbDebuggingOn(context: Context): Boolean =
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
    }
}
