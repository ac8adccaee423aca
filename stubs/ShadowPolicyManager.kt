/*
 * Stand-in for the parts of DevicePolicyManager that Robolectric's shadow leaves empty: the
 * always-on VPN (the four-argument setAlwaysOnVpnPackage, which the three-argument form calls,
 * and its getters) and clearDeviceOwnerApp. Like the system, it keeps the always-on VPN in
 * Settings.Secure, so every manager instance sees the same one and each test starts without it.
 */
package com.selrodor.djimonitor.stubs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.ReflectionHelpers

@Implements(DevicePolicyManager::class)
class ShadowPolicyManager : ShadowDevicePolicyManager() {

    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    @Implementation
    protected fun setAlwaysOnVpnPackage(
        admin: ComponentName,
        vpnPackage: String?,
        lockdownEnabled: Boolean,
        lockdownAllowlist: Set<String>?,
    ) {
        // Only the device or profile owner may set it, as in the system.
        if (admin != deviceOwnerComponentOnAnyUser && admin != profileOwner) {
            throw SecurityException("$admin is not the device or profile owner")
        }
        // No package means no lockdown and no exemptions.
        val on = vpnPackage != null
        Settings.Secure.putString(resolver, Settings.Secure.ALWAYS_ON_VPN_APP, vpnPackage)
        Settings.Secure.putInt(resolver, Settings.Secure.ALWAYS_ON_VPN_LOCKDOWN, if (on && lockdownEnabled) 1 else 0)
        Settings.Secure.putString(
            resolver, Settings.Secure.ALWAYS_ON_VPN_LOCKDOWN_WHITELIST,
            lockdownAllowlist?.takeIf { on }?.joinToString(","),
        )
    }

    @Implementation
    protected fun getAlwaysOnVpnPackage(admin: ComponentName): String? =
        Settings.Secure.getString(resolver, Settings.Secure.ALWAYS_ON_VPN_APP)

    @Implementation
    protected fun isAlwaysOnVpnLockdownEnabled(admin: ComponentName): Boolean =
        Settings.Secure.getInt(resolver, Settings.Secure.ALWAYS_ON_VPN_LOCKDOWN, 0) != 0

    @Implementation
    protected fun getAlwaysOnVpnLockdownWhitelist(admin: ComponentName): Set<String>? =
        Settings.Secure.getString(resolver, Settings.Secure.ALWAYS_ON_VPN_LOCKDOWN_WHITELIST)
            ?.split(',')?.filter { it.isNotEmpty() }?.toSet()

    /** Gives up device ownership and, as the system does, the admin grant that came with it. */
    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String) {
        val owner = deviceOwnerComponentOnAnyUser
        if (owner?.packageName != packageName) throw SecurityException("$packageName is not the device owner")
        ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
        removeActiveAdmin(owner)
    }
}
