/*
 * Drives MainActivity under Robolectric: buttons are found by their shown text and clicked, the
 * latest AlertDialog's fields are filled, and the effects are read back from toasts, shadowed
 * services, preferences and the rebuilt screen. open() builds a new activity each time, after
 * stopping any block left running by an earlier test. Report and update tests run against a
 * StubBackend serving a temporary directory on port 18080, and they poll for the toast that the
 * background thread posts on the main looper.
 */
package com.selrodor.djimonitor

import android.app.*
import android.app.admin.DevicePolicyManager
import android.content.*
import android.content.pm.*
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.*
import android.widget.*
import com.selrodor.djimonitor.R.string.*
import com.selrodor.djimonitor.admin.DjiMonitorAdminReceiver
import com.selrodor.djimonitor.core.*
import com.selrodor.djimonitor.guard.GuardAccessibilityService
import com.selrodor.djimonitor.stubs.StubBackend
import com.selrodor.djimonitor.update.Updater
import com.selrodor.djimonitor.vpn.*
import com.selrodor.djimonitor.vpn.NetworkLog.Verdict.*
import java.io.File
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = ProtectionSettings(app)
    private val admin = ComponentName(app, DjiMonitorAdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private lateinit var a: MainActivity

    // BlockVpnService.running is read from the class, not from an activity, so a service left
    // running by an earlier test is created and destroyed first.
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).also {
        if (BlockVpnService.running) Robolectric.buildService(BlockVpnService::class.java).create().destroy()
        // setup() takes the activity through create, start and resume, so refresh() has built the
        // screen before any assertion.
        a = it.setup().get()
    }
    // Depth-first, with the view itself first, so screen order is kept.
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    // Buttons and check boxes are TextViews too, so their labels appear here.
    private fun texts() = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun s(id: Int, vararg f: Any) = app.getString(id, *f)
    private fun line(k: Int, v: Int) = s(status_line, s(k), s(v))
    private fun idle() = shadowOf(getMainLooper()).idle()
    // Picks the first button with that label, then idles the main looper so posted work, such as a
    // shown dialog, has run.
    private fun click(id: Int) =
        views(a.window.decorView).filterIsInstance<Button>().first { it.text == s(id) }.performClick().also { idle() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun dialogViews() = views(dialog().window!!.decorView)
    private fun fields() = dialogViews().filterIsInstance<EditText>()
    // Fills the dialog's fields in screen order from typed, leaving extra fields as they are; with
    // nothing typed it only presses the button.
    private fun answer(vararg typed: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        fields().zip(typed).forEach { (f, t) -> f.setText(t) }
        dialog().getButton(button).performClick()
        idle()
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun awaitToast(text: String) {
        // Up to 100 tries 50 ms apart, about five seconds, idling each time so the worker's
        // runOnUiThread post is handled; the final assert gives a clear failure.
        repeat(100) { if (toast() == text) return; Thread.sleep(50); idle() }
        assertEquals(text, toast())
    }
    // Armed with a stored password but no unlock, so guarded actions ask for it.
    private fun locked() { PasswordStore(app).set("secret1"); settings.armed = true }

    @Test fun statusScreen() {
        val c = open()
        assertTrue(texts().containsAll(listOf(s(intro), line(status_blocking, state_off),
            line(status_armed, state_not_armed), line(status_admin, state_no), line(status_owner, state_no),
            line(status_guard, state_no), s(version_line, "1.0", 1), s(maintenance_title), s(owner_howto),
            s(button_start_blocking), s(button_arm), s(button_arm_hint), s(button_activate_admin))))
        assertFalse(texts().any { it in listOf(s(warning_usb_debugging), s(button_release), s(button_stop_blocking)) })
        // Once admin, owner, the guard and USB debugging are all on, pause and resume run
        // refresh() again.
        shadowOf(dpm).apply { setActiveAdmin(admin); setDeviceOwner(admin) }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, GuardAccessibilityService::class.java).flattenToString())
        ShadowSettings.setAdbEnabled(true)
        c.pause().resume()
        assertTrue(texts().containsAll(listOf(line(status_admin, state_yes), line(status_owner, state_yes),
            line(status_guard, state_yes), s(warning_usb_debugging), s(button_release))))
        assertFalse(texts().any { it in listOf(s(owner_howto), s(button_activate_admin)) })
    }

    @Test fun startAsksForTheVpnGrant() {
        open()
        click(button_start_blocking)
        // The consent intent from VpnService.prepare(); Robolectric returns one unless told
        // otherwise.
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertEquals(s(vpn_denied), toast())
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(settings.blockingWanted)
        // A second request; its answer reuses the first intent, as only the request code is
        // checked.
        click(button_start_blocking)
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null)
        assertEquals(BlockVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(settings.blockingWanted)
    }

    @Test fun stopBlocking() {
        // With a null prepare result, startBlocking() skips the consent dialog and starts at once.
        ShadowVpnService.setPrepareResult(null)
        open()
        click(button_start_blocking)
        assertTrue(settings.blockingWanted && s(button_stop_blocking) in texts())
        click(button_stop_blocking)
        assertEquals(BlockVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(settings.blockingWanted || s(button_stop_blocking) in texts())
    }

    @Test fun editAllowedDomains() {
        open()
        click(button_allowed_domains)
        assertEquals(AllowedDomains.DEFAULTS.sorted().joinToString("\n"), fields()[0].text.toString())
        // The second line is refused by normalize(), so nothing is saved and the dialog stays
        // open.
        answer("dji.com\nhttp://evil.com/x\n")
        assertEquals("http://evil.com/x", fields()[0].error)
        assertTrue(dialog().isShowing)
        assertEquals(AllowedDomains.DEFAULTS.toSet(), settings.allowedDomains)
        // Trimmed, lowercased, the leading "*." and trailing dot dropped, and the blank line
        // skipped.
        answer(" *.Example.ORG. \n\nfly.dji.com")
        assertFalse(dialog().isShowing)
        assertEquals(setOf("example.org", "fly.dji.com"), settings.allowedDomains)
        click(button_allowed_domains)
        answer(button = AlertDialog.BUTTON_NEUTRAL)
        assertEquals(AllowedDomains.DEFAULTS.toSet(), settings.allowedDomains)
    }

    @Test fun editAllowedApps() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Two launchable apps, so the dialog shows two boxes sorted by label.
        listOf("com.fly" to "Fly", "com.maps" to "Maps").forEach { (pkg, label) ->
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                nonLocalizedLabel = label
            })
        }
        // com.fly gets a box; org.hidden has no launcher entry and lands in the typed field.
        settings.extraAllowedPackages = setOf("com.fly", "org.hidden")
        open()
        click(button_allowed_apps)
        val boxes = dialogViews().filterIsInstance<CheckBox>()
        assertEquals(listOf("Fly" to true, "Maps" to false), boxes.map { it.text.toString() to it.isChecked })
        assertEquals("org.hidden", fields()[0].text.toString())
        // Fly is unchecked and Maps checked; the typed field is replaced, so org.hidden is
        // dropped.
        boxes[0].performClick()
        boxes[1].performClick()
        answer("org.one\n org.two ")
        assertEquals(setOf("com.maps", "org.one", "org.two"), settings.extraAllowedPackages)
    }

    @Test fun passwordUnlockAndLockNow() {
        locked()
        open()
        assertTrue(line(status_armed, state_armed_locked) in texts())
        click(button_allowed_domains)
        assertEquals(s(password_prompt_title), shadowOf(dialog()).title)
        answer("wrong1")
        assertEquals(s(password_wrong), toast())
        click(button_allowed_domains)
        answer("secret1")
        assertEquals(s(allowed_domains_title), shadowOf(dialog()).title)
        assertTrue(line(status_armed, state_armed_unlocked) in texts())
        click(button_lock_now)
        assertTrue(line(status_armed, state_armed_locked) in texts())
        // The last answer meets the cool-off, so its toast gives the wait in whole seconds, 5
        // here, instead of password_wrong.
        repeat(5) { click(button_unlock); answer("wrong1") }
        assertEquals(s(password_locked_out, 5), toast())
    }

    @Test fun armSetsAPasswordFirst() {
        open()
        click(button_arm)
        // "abc" fails the length check first, and the dialog stays open for the next try.
        answer("abc", "abc")
        assertEquals(s(password_too_short, PasswordStore.MIN_LENGTH), toast())
        answer("secret1", "secret2")
        assertEquals(s(password_mismatch), toast())
        assertTrue(dialog().isShowing && !PasswordStore(app).isSet)
        answer("secret1", "secret1")
        assertEquals(s(arm_done), toast())
        assertTrue(settings.armed && PasswordStore(app).isSet)
        assertTrue(texts().containsAll(listOf(line(status_armed, state_armed_locked), s(button_unlock))))
    }

    @Test fun releaseAfterPassword() {
        locked()
        shadowOf(dpm).setActiveAdmin(admin)
        open()
        click(button_release)
        answer("secret1")
        assertEquals(s(release_confirm_title), shadowOf(dialog()).title)
        // No fields to fill; this only presses OK on the confirmation.
        answer()
        assertEquals(s(release_done), toast())
        assertFalse(settings.armed || dpm.isAdminActive(admin))
        assertTrue(s(button_arm) in texts())
    }

    @Test fun adminAndAccessibilityScreens() {
        open()
        click(button_activate_admin)
        val add = shadowOf(app).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.action)
        assertEquals(admin, add.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertEquals(s(admin_explanation), add.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
        click(button_open_accessibility)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun networkActivity() {
        // Counts are read first because NetworkLog keeps entries across tests; FAILED adds to
        // neither count.
        val (allowed, blocked) = NetworkLog.counts()
        NetworkLog.record("fly.dji.com", ALLOWED)
        NetworkLog.record("ads.example", BLOCKED)
        NetworkLog.record("slow.dji.com", FAILED)
        open()
        click(button_activity)
        val msg = shadowOf(dialog()).message.toString().lines()
        assertEquals(s(activity_summary, allowed + 1, blocked + 1), msg[0])
        // Stands in for any HH:mm:ss time, so the lines match whatever the clock reads.
        val t = "\\d\\d:\\d\\d:\\d\\d"
        // After the summary and a blank line, entries appear newest first.
        listOf(s(activity_failed, t, "slow.dji.com"), s(activity_blocked, t, "ads.example"),
            s(activity_allowed, t, "fly.dji.com")).forEachIndexed { i, p -> assertTrue(msg[2 + i].matches(Regex(p))) }
    }

    private fun backend(key: String = Backend.REPORT_KEY, body: (File) -> Unit) {
        val root = Files.createTempDirectory("backend").toFile()
        // use() closes the stub when the body ends; its directory is then deleted.
        StubBackend(root, key, 18080).use { body(root) }
        root.deleteRecursively()
    }

    @Test fun sendReport() {
        open()
        backend { root ->
            click(button_send_report)
            answer("The map stays empty")
            assertTrue(ShadowToast.showedToast(s(report_sending)))
            // Issue number 1, since each backend starts with an empty directory.
            awaitToast(s(report_sent, 1))
            assertTrue("The map stays empty" in File(root, "reports/1.json").readText())
        }
        // A key the stub does not accept makes the send fail, reported as HTTP 403.
        backend("other") {
            click(button_send_report)
            answer("again")
            awaitToast(s(report_failed, "HTTP 403"))
        }
    }

    @Test fun checkAndInstallUpdate() = backend { root ->
        File(root, "latest.json").writeText("""{"versionCode":1,"versionName":"1.0","apk":"apk/app.apk","sha256":"00"}""")
        open()
        click(button_check_updates)
        assertTrue(ShadowToast.showedToast(s(update_checking)))
        awaitToast(s(update_none))
        assertFalse(s(button_install_update) in texts())
        // An APK file under filesDir/updates; with it in place the screen offers the install, as
        // the clicks below show.
        File(app.filesDir, "updates").apply { mkdirs() }.resolve("update.apk").writeBytes(ByteArray(8))
        // Opened through the notification's action, without the install right, so the refusal
        // toast appears.
        open(Intent(app, MainActivity::class.java).setAction(Updater.ACTION_INSTALL_UPDATE))
        assertEquals(s(update_not_allowed), toast())
        click(button_allow_updates)
        val allow = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:" + app.packageName, allow.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With the right granted, the install opens one session for this package.
        click(button_install_update)
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
    }
}
