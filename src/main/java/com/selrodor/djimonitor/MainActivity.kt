/*
 * Shows the protection's state and carries out the user's actions on it. refresh() empties one
 * vertical list and refills it from ProtectionSettings, PasswordStore, DeviceOwnerPolicy,
 * BlockVpnService.running and Updater. Actions that change protection pass through guarded(),
 * which asks for the password while armed and locked, then hand the change to ProtectionController
 * and rebuild the list. Reports and update checks run on a plain thread through inBackground and
 * answer on the main thread with a toast. The VPN consent goes out through startActivityForResult
 * and comes back in onActivityResult under REQUEST_VPN.
 */
package com.selrodor.djimonitor

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.selrodor.djimonitor.admin.DeviceOwnerPolicy
import com.selrodor.djimonitor.core.AllowedDomains
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.PasswordStore
import com.selrodor.djimonitor.core.ProtectionSettings
import com.selrodor.djimonitor.guard.GuardAccessibilityService
import com.selrodor.djimonitor.report.ReportSender
import com.selrodor.djimonitor.update.UpdateJobService
import com.selrodor.djimonitor.update.Updater
import com.selrodor.djimonitor.vpn.BlockVpnService
import com.selrodor.djimonitor.vpn.NetworkLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The launcher screen: the protection's state and the actions that apply to it.
 *
 * The app has no layouts, so the screen is built in code from plain widgets and rebuilt on every
 * resume and after every action, which keeps the shown buttons in step with the state.
 */
class MainActivity : Activity() {

    /**
     * The single container that text(), heading() and button() append to; assigned in onCreate,
     * before onResume's first refresh() can use it.
     */
    private lateinit var content: LinearLayout
    /**
     * Lazy because an Activity is not usable as a Context until it is attached, which happens just
     * before onCreate.
     */
    private val settings by lazy { ProtectionSettings(this) }
    private val passwords by lazy { PasswordStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sixteen dp on every side; at a density of 2.0 that is 32 pixels.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dp(16)
            setPadding(pad, pad, pad, pad)
        }
        // The ScrollView lets the list run past the screen height, with content as its only child.
        setContentView(ScrollView(this).apply { addView(content) })
        // Scheduled on each creation of the screen, fresh start or recreation alike.
        UpdateJobService.schedule(this)
        // Only on a fresh start, so turning the phone does not start the install a second time.
        if (savedInstanceState == null && intent?.action == Updater.ACTION_INSTALL_UPDATE) installUpdate()
    }

    /** A tap on the update notification while the screen is already open (singleTop). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so a later getIntent() reads the action of this tap and not
        // the one that first opened the screen.
        setIntent(intent)
        if (intent.action == Updater.ACTION_INSTALL_UPDATE) installUpdate()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here picks up changes made while away, such as returning from the
        // accessibility or device admin screens.
        refresh()
    }

    // The platform's result API; the app uses no androidx.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_VPN is the only request this screen starts for a result, so any other code is
        // passed on untouched.
        if (requestCode != REQUEST_VPN) return
        if (resultCode == RESULT_OK) {
            // RESULT_OK means the user accepted the VPN consent dialog that startBlocking()
            // opened.
            ProtectionController.startBlocking(this)
        } else {
            AppLog.w(TAG, "The VPN grant was refused.")
            toast(getString(R.string.vpn_denied))
        }
        // Runs after either outcome, so the start and stop buttons match the new state.
        refresh()
    }

    /** Rebuilds the status lines and shows only the buttons that apply now. */
    private fun refresh() {
        // Without this, each call would append a second copy of every line and button.
        content.removeAllViews()
        val policy = DeviceOwnerPolicy(this)
        // Each value is read once here, so all lines and buttons below agree with the same
        // snapshot.
        val running = BlockVpnService.running
        val armed = settings.armed
        val unlocked = settings.isUnlocked()
        val admin = policy.isAdminActive
        val owner = policy.isDeviceOwner
        val pendingUpdate = Updater.hasPendingUpdate(this)

        text(getString(R.string.intro))
        status(R.string.status_blocking, if (running) R.string.state_on else R.string.state_off)
        // Three cases: not armed; armed within the unlock window; armed and locked.
        status(
            R.string.status_armed,
            when {
                !armed -> R.string.state_not_armed
                unlocked -> R.string.state_armed_unlocked
                else -> R.string.state_armed_locked
            },
        )
        status(R.string.status_admin, yesNo(admin))
        status(R.string.status_owner, yesNo(owner))
        status(R.string.status_guard, yesNo(GuardAccessibilityService.isEnabled(this)))
        if (GuardAccessibilityService.isUsbDebuggingOn(this)) text(getString(R.string.warning_usb_debugging))
        // The getPackageInfo(String, Int) overload is deprecated on newer platforms, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val info = packageManager.getPackageInfo(packageName, 0)
        // versionName may be null, so it falls back to an empty string; longVersionCode carries
        // the full version code.
        text(getString(R.string.version_line, info.versionName.orEmpty(), info.longVersionCode))

        if (!running) button(R.string.button_start_blocking) { startBlocking() }
        // Also while only wanted: a block that failed to come up can still be switched off.
        if (running || settings.blockingWanted) {
            button(R.string.button_stop_blocking) {
                guarded {
                    ProtectionController.stopBlocking(this)
                    refresh()
                }
            }
        }
        // The action after the password is empty; askPassword's own refresh() then shows the
        // buttons of the unlocked state.
        if (armed && !unlocked && passwords.isSet) button(R.string.button_unlock) { askPassword {} }
        if (armed && unlocked) {
            button(R.string.button_lock_now) {
                settings.lockNow()
                refresh()
            }
        }
        if (!armed) {
            // Arming needs a password: with none stored, setPassword() asks for one and calls
            // arm() once it is saved.
            button(R.string.button_arm) { if (passwords.isSet) arm() else setPassword() }
            text(getString(R.string.button_arm_hint))
        }
        // An admin grant left behind without arming can be given up here too.
        if (armed || admin || owner) button(R.string.button_release) { guarded(::confirmRelease) }
        // pendingUpdate means Updater holds a downloaded update ready to install.
        if (pendingUpdate) button(R.string.button_install_update) { installUpdate() }
        // Without the right to install packages, the install would be refused, so a way to the
        // system's per-app setting is offered.
        if (pendingUpdate && !packageManager.canRequestPackageInstalls()) {
            button(R.string.button_allow_updates) {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
                )
            }
        }
        // Both editors are guarded, so the allow-lists cannot be changed while armed and locked
        // without the password.
        button(R.string.button_allowed_domains) { guarded(::editDomains) }
        button(R.string.button_allowed_apps) { guarded(::editApps) }
        // The activity view only reads NetworkLog, so it needs no password.
        button(R.string.button_activity) { showActivity() }

        heading(getString(R.string.maintenance_title))
        // ACTION_ADD_DEVICE_ADMIN opens the system's consent screen for DjiMonitorAdminReceiver,
        // with admin_explanation shown as the reason.
        if (!admin) {
            button(R.string.button_activate_admin) {
                startActivity(
                    Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, policy.adminComponent)
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation)),
                )
            }
        }
        if (!owner) {
            heading(getString(R.string.owner_howto_title))
            // Selectable, so the instructions can be copied from the screen.
            text(getString(R.string.owner_howto)).setTextIsSelectable(true)
        }
        button(R.string.button_open_accessibility) { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        button(R.string.button_send_report) { sendReport() }
        button(R.string.button_check_updates) { checkUpdates() }
    }

    private fun startBlocking() {
        // prepare() returns null when this app already holds the VPN consent, and otherwise an
        // intent for the system's consent dialog.
        val grant = VpnService.prepare(this)
        if (grant == null) {
            ProtectionController.startBlocking(this)
            refresh()
        } else {
            // The answer arrives in onActivityResult.
            @Suppress("DEPRECATION")
            startActivityForResult(grant, REQUEST_VPN)
        }
    }

    /** Runs [action] at once, or only after the right password while protection is armed and locked. */
    private fun guarded(action: () -> Unit) {
        // settings is read at the tap, not at refresh(), so an unlock window that has run out
        // since the screen was built still asks for the password.
        if (settings.armed && !settings.isUnlocked()) askPassword(action) else action()
    }

    private fun askPassword(then: () -> Unit) {
        // A fresh field for each prompt, so a password typed earlier never carries over.
        val field = passwordField(R.string.password_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.password_prompt_title)
            .setView(padded(field))
            .setPositiveButton(R.string.button_unlock) { _, _ ->
                val waitMs = passwords.lockoutRemainingMs()
                when {
                    // Checked first, so the toast tells why a right password is refused during the cool-off.
                    waitMs > 0 -> toast(getString(R.string.password_locked_out, (waitMs + 999) / 1000))
                    passwords.verify(field.text.toString()) -> {
                        // Opens the unlock window before the action, so a guarded action that
                        // itself calls guarded() does not ask again.
                        settings.unlock()
                        then()
                    }
                    else -> toast(getString(R.string.password_wrong))
                }
                // Runs after every answer, right, wrong or locked out, so the status lines show
                // the result.
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Asks for a new password twice; the dialog stays open until both agree and are long enough. */
    private fun setPassword() {
        val first = passwordField(R.string.set_password_hint)
        val second = passwordField(R.string.set_password_confirm_hint)
        // A null listener here only sets the button's label; its real handler is attached below.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.set_password_title)
            .setMessage(R.string.set_password_warning)
            .setView(padded(first, second))
            .setPositiveButton(R.string.set_password_button, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Set after show(), so a refused password does not close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val password = first.text.toString()
            when {
                // Length is checked before agreement, so "abc" twice gives password_too_short and
                // not success.
                password.length < PasswordStore.MIN_LENGTH ->
                    toast(getString(R.string.password_too_short, PasswordStore.MIN_LENGTH))
                password != second.text.toString() -> toast(getString(R.string.password_mismatch))
                else -> {
                    // The password is stored before arm(), so the protection is never armed
                    // without one.
                    passwords.set(password)
                    dialog.dismiss()
                    arm()
                }
            }
        }
    }

    private fun arm() {
        ProtectionController.arm(this)
        toast(getString(R.string.arm_done))
        refresh()
    }

    /**
     * Runs inside guarded(), so the confirmation appears only after the password check when
     * locked.
     */
    private fun confirmRelease() {
        AlertDialog.Builder(this)
            .setTitle(R.string.release_confirm_title)
            .setMessage(R.string.release_confirm_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ProtectionController.releaseAll(this)
                toast(getString(R.string.release_done))
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun editDomains() {
        // Sorted, so the field lists entries in a stable order whatever order the stored set
        // returns.
        val field = listField(settings.allowedDomains.sorted())
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.allowed_domains_title)
            .setMessage(R.string.allowed_domains_explain)
            .setView(padded(field))
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.allowed_domains_reset) { _, _ -> saveDomains(AllowedDomains.DEFAULTS.toSet()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Set after show(), so a refused list keeps the dialog open with what was typed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val entries = lines(field)
            // normalize() returns null for an entry it refuses; only the first such entry is
            // flagged.
            val bad = entries.firstOrNull { AllowedDomains.normalize(it) == null }
            if (bad != null) {
                // There is no string resource for this, so the entry itself is the message.
                field.error = bad
            } else {
                // Different spellings can normalize to one domain; toSet() keeps it once.
                saveDomains(entries.mapNotNull(AllowedDomains::normalize).toSet())
                dialog.dismiss()
            }
        }
    }

    private fun saveDomains(domains: Set<String>) {
        AppLog.i(TAG, "Allowed domains changed to ${domains.size} entries.")
        settings.allowedDomains = domains
        // The stored list changes at once; ProtectionController is then told, so the running block
        // can pick up the new list.
        ProtectionController.onAllowedDomainsChanged(this)
    }

    /** A check box per launchable app, and a field for package names that have no launcher entry. */
    private fun editApps() {
        val extra = settings.extraAllowedPackages
        val launchable = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Launcher activities become package and label pairs, without this app itself. distinctBy
        // keeps one entry per package, since an app can have several launcher activities. Labels
        // are sorted case-insensitively.
        val apps = packageManager.queryIntentActivities(launchable, 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .filter { it.first != packageName }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
        val boxes = apps.map { (pkg, label) ->
            pkg to CheckBox(this).apply {
                text = label
                // A box starts checked when its package is already in the stored extra list.
                isChecked = pkg in extra
            }
        }
        // The field shows only stored packages without a box; stored {com.fly, org.hidden} with
        // com.fly launchable shows org.hidden.
        val typed = listField((extra - apps.map { it.first }.toSet()).sorted())
        typed.setHint(R.string.allowed_apps_extra_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.allowed_apps_title)
            .setMessage(R.string.allowed_apps_explain)
            .setView(ScrollView(this).apply { addView(padded(*boxes.map { it.second }.toTypedArray(), typed)) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val chosen = boxes.filter { it.second.isChecked }.map { it.first } + lines(typed)
                AppLog.i(TAG, "Allowed apps changed to ${chosen.size} entries.")
                settings.extraAllowedPackages = chosen.toSet()
                ProtectionController.onAllowedAppsChanged(this)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showActivity() {
        // counts() is read as a pair of allowed and blocked totals.
        val (allowed, blocked) = NetworkLog.counts()
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val lines = NetworkLog.recent().map { entry ->
            val format = when (entry.verdict) {
                NetworkLog.Verdict.ALLOWED -> R.string.activity_allowed
                NetworkLog.Verdict.BLOCKED -> R.string.activity_blocked
                NetworkLog.Verdict.FAILED -> R.string.activity_failed
            }
            getString(format, time.format(Date(entry.timeMs)), entry.name)
        }.ifEmpty { listOf(getString(R.string.activity_empty)) }
        AlertDialog.Builder(this)
            .setTitle(R.string.activity_title)
            .setMessage(getString(R.string.activity_summary, allowed, blocked) + "\n\n" + lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun sendReport() {
        val field = EditText(this).apply {
            setHint(R.string.report_hint)
            // Multi-line text, with three lines visible at first.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.report_title)
            .setMessage(R.string.report_explain)
            .setView(padded(field))
            .setPositiveButton(R.string.report_send) { _, _ ->
                val description = field.text.toString()
                toast(getString(R.string.report_sending))
                // The send runs on a background thread; the toast tells whether the report was
                // sent, with its issue number, or failed and why.
                inBackground("report", { ReportSender.send(applicationContext, description) }) {
                    when (it) {
                        is ReportSender.Result.Sent -> toast(getString(R.string.report_sent, it.issueNumber))
                        is ReportSender.Result.Failed -> toast(getString(R.string.report_failed, it.reason))
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun checkUpdates() {
        toast(getString(R.string.update_checking))
        inBackground("update-check", { Updater.checkAndDownload(applicationContext) }) {
            when (it) {
                is Updater.Result.Ready -> {
                    // A ready update posts the same notification a background check would, and
                    // refresh() then shows button_install_update.
                    Updater.notifyReady(this, it.versionName)
                    refresh()
                }
                Updater.Result.UpToDate -> toast(getString(R.string.update_none))
                is Updater.Result.Failed -> toast(getString(R.string.update_failed, it.reason))
            }
        }
    }

    private fun installUpdate() {
        // Without the install right, install() is not tried; the toast and the rebuilt screen
        // point the user to the setting.
        if (!packageManager.canRequestPackageInstalls()) {
            toast(getString(R.string.update_not_allowed))
            // Brings up button_allow_updates.
            refresh()
        } else if (!Updater.install(this)) {
            AppLog.w(TAG, "The update could not be installed.")
        }
    }

    /** Runs [work] off the main thread and hands its result to [done] on it. */
    private fun <T> inBackground(name: String, work: () -> T, done: (T) -> Unit) {
        // A new named thread for each call; nothing here cancels or joins it.
        thread(name = name) {
            val result = work()
            // The result goes back through the main thread, because done() touches views and shows
            // toasts.
            runOnUiThread { done(result) }
        }
    }

    private fun status(label: Int, state: Int) {
        // Formats "label: state" through status_line, with both parts taken from string resources.
        text(getString(R.string.status_line, getString(label), getString(state)))
    }

    private fun yesNo(value: Boolean) = if (value) R.string.state_yes else R.string.state_no

    /**
     * Returns the new view, so heading() and the owner instructions can restyle it after it is
     * added.
     */
    private fun text(value: String): TextView = TextView(this).apply {
        text = value
        setPadding(0, dp(4), 0, dp(4))
        content.addView(this)
    }

    private fun heading(value: String) {
        text(value).apply {
            // Keeps the current typeface and makes it bold; the larger top padding sets the
            // heading apart from the block above.
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(16), 0, dp(4))
        }
    }

    private fun button(label: Int, onClick: () -> Unit) {
        content.addView(Button(this).apply {
            setText(label)
            // The click runs onClick() directly on the main thread.
            setOnClickListener { onClick() }
        })
    }

    private fun passwordField(hint: Int) = EditText(this).apply {
        setHint(hint)
        // TYPE_TEXT_VARIATION_PASSWORD hides the typed characters.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /** A multi-line field holding [entries] one a line. */
    private fun listField(entries: List<String>) = EditText(this).apply {
        // NO_SUGGESTIONS keeps the keyboard from changing domain or package names.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setText(entries.joinToString("\n"))
    }

    /** The non-blank lines of [field], trimmed. */
    private fun lines(field: EditText) = field.text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** [views] stacked with the dialog's side margins. */
    private fun padded(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Twenty dp at the sides and eight at the top, with none below.
        setPadding(dp(20), dp(8), dp(20), 0)
        views.forEach { addView(it) }
    }

    /**
     * Truncates: 20 dp at density 1.5 gives 30 pixels, and 1 dp at 0.75 gives 0.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * LENGTH_LONG, since some toasts carry a reason or a count the user needs to read.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private companion object {
        const val TAG = "MainActivity"
        // The request code that onActivityResult checks for the VPN consent.
        const val REQUEST_VPN = 1
    }
}
