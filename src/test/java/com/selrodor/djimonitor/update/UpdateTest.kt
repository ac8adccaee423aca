/*
 * Tests the self-update path. Updater reads latest.json from a local StubBackend, downloads and
 * verifies the APK, and commits it through PackageInstaller while an own-install window in
 * ProtectionSettings is open. UpdateJobService runs the check as a periodic job. release()
 * publishes a version and sets the archive details the package manager reports for the downloaded
 * file, so each refused case changes only one thing that verification looks at.
 * ShadowInstallSession records the written bytes and lets a test answer a commit with an install
 * status.
 */
package com.selrodor.djimonitor.update

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller.STATUS_FAILURE
import android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION
import android.content.pm.PackageInstaller.STATUS_SUCCESS
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.selrodor.djimonitor.Backend
import com.selrodor.djimonitor.R
import com.selrodor.djimonitor.core.ProtectionSettings
import com.selrodor.djimonitor.stubs.ShadowInstallSession
import com.selrodor.djimonitor.stubs.StubBackend
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowInstallSession::class])
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)
    private val apk = ByteArray(3000) { (it * 7).toByte() }
    /**
     * Lowercase hex SHA-256 of the published APK bytes, which latest.json carries by default.
     */
    private val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))
    /**
     * These are getters, so each use reads the current file and a fresh settings object.
     */
    private val update get() = File(app.filesDir, "updates/update.apk")
    private val settings get() = ProtectionSettings(app)

    private fun signed(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    /** Publishes [apk] as [code] on the stub and stands in the host's parsing of the downloaded file. */
    private fun release(code: Int, path: String = "apk/app-2.apk", sha: String = hash, apkInfo: PackageInfo.() -> Unit = {}) {
        File(tmp.root, "apk").mkdirs()
        File(tmp.root, "apk/app-2.apk").writeBytes(apk)
        File(tmp.root, "latest.json").writeText(
            JSONObject().put("versionCode", code).put("versionName", "$code.0").put("apk", path).put("sha256", sha).toString(),
        )
        // By default, the installed app and the downloaded archive share a signer.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed("c0ffee")
        pm.setPackageArchiveInfo(update.path, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 2; signingInfo = signed("c0ffee"); apkInfo()
        })
    }

    private fun stub() = StubBackend(tmp.root, Backend.REPORT_KEY, 18080)

    @Test fun checkDownloadsOnlyANewerVerifiedRelease() = stub().use {
        // An uppercase digest is still accepted.
        release(2, sha = hash.uppercase())
        assertEquals("2.0", (Updater.checkAndDownload(app) as Updater.Result.Ready).versionName)
        assertTrue(Updater.hasPendingUpdate(app))
        assertArrayEquals(apk, update.readBytes())
        // A tap while the periodic check downloads: both end ready, and the verified file stays.
        repeat(5) {
            update.delete()
            val results = arrayOfNulls<Updater.Result>(2)
            // Two threads check at the same time, and the joins wait for both before the results
            // are read.
            List(2) { i -> thread { results[i] = Updater.checkAndDownload(app) } }.forEach { it.join() }
            assertTrue(results.all { it is Updater.Result.Ready })
            assertArrayEquals(apk, update.readBytes())
        }
        release(1)
        // An older published version yields UpToDate and removes the earlier download.
        assertSame(Updater.Result.UpToDate, Updater.checkAndDownload(app))
        assertFalse(update.exists())
        // Each case changes one thing: the digest, the package name, a version code different from
        // the advertised 2, the signer, the signing info on both sides, or an APK path that is not
        // written plainly under apk/.
        val refused = listOf<() -> Unit>(
            { release(2, sha = "0".repeat(64)) },
            { release(2) { packageName = "other.app" } },
            { release(2) { longVersionCode = 3 } },
            { release(2) { signingInfo = signed("beef") } },
            { release(2) { signingInfo = null }; pm.getInternalMutablePackageInfo(app.packageName).signingInfo = null },
            { release(2, path = "apk/../apk/app-2.apk") },
            { release(2, path = "x/app-2.apk") },
        )
        for ((i, setUp) in refused.withIndex()) {
            setUp()
            val reason = (Updater.checkAndDownload(app) as Updater.Result.Failed).reason
            // The first five cases fail verification, and the two path cases fail with an
            // IllegalArgumentException.
            assertEquals(if (i < 5) "verification" else "IllegalArgumentException", reason)
            assertFalse(Updater.hasPendingUpdate(app))
        }
    }

    private fun committed(activity: Activity): ShadowInstallSession {
        assertTrue(Updater.install(activity))
        assertTrue(settings.isOwnInstallAllowed())
        val installer = app.packageManager.packageInstaller
        // The session with the highest id is the one just committed.
        val session = Shadow.extract<ShadowInstallSession>(installer.openSession(installer.mySessions.maxOf { it.sessionId }))
        assertArrayEquals(apk, session.written.toByteArray())
        return session
    }

    @Test fun installCommitsTheDownloadAndTheAnswerClosesTheWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        update.parentFile!!.mkdirs()
        update.writeBytes(apk)
        // Without permission to request installs, install fails before it opens the own-install
        // window.
        pm.setCanRequestPackageInstalls(false)
        assertFalse(Updater.install(activity))
        assertFalse(settings.isOwnInstallAllowed())
        pm.setCanRequestPackageInstalls(true)
        val session = committed(activity)
        // Pending user action starts the confirmation activity as a new task and keeps the window
        // open.
        session.answer(STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        val shown = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shown.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shown.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(settings.isOwnInstallAllowed())
        // Success closes the window, and so does the failure answer below.
        session.answer(STATUS_SUCCESS)
        assertFalse(settings.isOwnInstallAllowed())
        committed(activity).answer(STATUS_FAILURE)
        assertFalse(settings.isOwnInstallAllowed())
    }

    @Test fun jobPostsTheReadyUpdateAndScheduleKeepsThePendingJob() = stub().use {
        release(2)
        val service = Robolectric.buildService(UpdateJobService::class.java).create().get()
        // True means the job goes on working in the background.
        assertTrue(service.onStartJob(JobParameters(null, null, 1001, null, null, null, 0, false, false, false, null, null, null)))
        val job = shadowOf(service)
        // Polls for up to about 10 s (500 × 20 ms) until the job finishes.
        repeat(500) { if (!job.isJobFinished) Thread.sleep(20) }
        assertTrue(job.isJobFinished)
        assertFalse(job.isRescheduleNeeded)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.update_ready_title, "2.0"), shadowOf(posted).contentTitle)
        val scheduler = app.getSystemService(JobScheduler::class.java)
        UpdateJobService.schedule(app)
        // The first schedule creates one periodic, persisted job.
        val id = scheduler.allPendingJobs.single().also { assertTrue(it.isPeriodic && it.isPersisted) }.id
        // Replacing that job with a one-shot job of the same id and scheduling again shows that
        // schedule keeps a pending job rather than replacing it.
        scheduler.schedule(JobInfo.Builder(id, ComponentName(app, UpdateJobService::class.java)).setMinimumLatency(1).build())
        UpdateJobService.schedule(app)
        assertFalse(scheduler.getPendingJob(id)!!.isPeriodic)
    }
}
