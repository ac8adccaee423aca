package com.selrodor.djimonitor.update

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import com.selrodor.djimonitor.Backend
import com.selrodor.djimonitor.MainActivity
import com.selrodor.djimonitor.R
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.ProtectionSettings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Self-update from a fixed update host: reads latest.json, downloads the APK it names,
 * verifies hash, version code and signer, and installs it through `PackageInstaller`.
 *
 * The APK path from latest.json must lie under `apk/` and must not contain "..", so
 * latest.json can only point the download at release files on that host.
 */
object Updater {

    /** What latest.json contains. */
    class Release(
        val versionCode: Long,
        val versionName: String,
        val apkPath: String,
        val sha256: String,
    )

    /** Result of a check. */
    sealed class Result {
        /** An update was downloaded and verified, ready for installation. */
        class Ready(val versionName: String) : Result()

        /** The installed version is already the latest one. */
        object UpToDate : Result()

        /**
         * The check or the download failed.
         *
         * [reason] is a short machine code ("IOException", "verification"), not a user message.
         * Covers connection errors and APKs that fail verification.
         */
        class Failed(val reason: String) : Result()
    }

    private const val UPDATE_FILE = "update.apk"
    private const val NOTIFICATION_UPDATE = 3
    private const val CHANNEL_UPDATES = "updates"

    /** How long ProtectionSettings lets our own install through. */
    private const val INSTALL_WINDOW_MS = 3 * 60 * 1000L

    /** Intent action that installs a downloaded update. */
    const val ACTION_INSTALL_UPDATE = "com.selrodor.djimonitor.action.INSTALL_UPDATE"

    private const val TAG = "Updater"

    /** Version code installed on this phone. */
    fun installedVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    /**
     * Checks for a newer release and downloads it if there is one. Blocking (call it off the
     * main thread): returns only after the download has completed. One check runs at a time, so
     * a tap during the periodic job cannot overwrite or delete the other's verified file.
     */
    @Synchronized
    fun checkAndDownload(context: Context): Result {
        val latest = try {
            fetchLatest()
        } catch (error: Exception) {
            // Connectivity or the response shape; only the exception's class name is
            // kept as reason. No retry here.
            AppLog.w(TAG, "Reading latest.json failed", error)
            return Result.Failed(error.javaClass.simpleName)
        }

        val installed = installedVersionCode(context)
        // Equal means already current. A lower advertised code is also treated as up to date, so a
        // rollback is never downloaded.
        if (latest.versionCode <= installed) {
            AppLog.i(TAG, "Up to date: installed $installed, latest ${latest.versionCode}.")
            // An older, already installed download would otherwise pile up
            // harmlessly but uselessly here.
            pendingFile(context).delete()
            return Result.UpToDate
        }

        val file = pendingFile(context)
        // A download left over from an earlier launch is only used if it still
        // passes verification against the advertised release.
        if (file.exists() && verify(context, file, latest)) return Result.Ready(latest.versionName)

        // Only IOException is caught here. Other exceptions from download or verify reach the
        // caller.
        return try {
            download(latest, file)
            if (!verify(context, file, latest)) {
                file.delete()
                Result.Failed("verification")
            } else {
                AppLog.i(TAG, "Update ${latest.versionName} (${latest.versionCode}) downloaded and verified.")
                Result.Ready(latest.versionName)
            }
        } catch (error: IOException) {
            AppLog.w(TAG, "Downloading the update failed", error)
            file.delete()
            Result.Failed(error.javaClass.simpleName)
        }
    }

    /**
     * Installs the previously downloaded APK through a `PackageInstaller` session; the result
     * arrives as a broadcast at [InstallResultReceiver].
     * Returns `false` if there is nothing to install, installing is not allowed, or the
     * session could not be started.
     */
    fun install(activity: Activity): Boolean {
        val file = pendingFile(activity)
        if (!file.exists()) return false

        // Installing from unknown sources is granted per installer app; without
        // that permission the session cannot install anything.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AppLog.w(TAG, "Installing from this app is not allowed in the settings.")
            return false
        }

        // The window opens before the session is committed so that the system's install falls
        // inside it. It is closed at the catch below if the session fails, and otherwise lasts
        // INSTALL_WINDOW_MS (180 000 ms).
        ProtectionSettings(activity).allowOwnInstall(INSTALL_WINDOW_MS)
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The target package is a declared guard: if the file somehow is not
        // this app, Android fails the session instead of installing something else.
        params.setAppPackageName(activity.packageName)
        return try {
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to storage while the stream is still open. Commit
                    // must come after this.
                    session.fsync(out)
                }

                // The session id as request code gives each session its own PendingIntent.
                // Otherwise FLAG_UPDATE_CURRENT would reuse one intent across sessions.
                val result = PendingIntent.getBroadcast(
                    activity,
                    sessionId,
                    Intent(activity, InstallResultReceiver::class.java),
                    // The system fills in the result status, which needs a mutable intent.
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(result.intentSender)
            }
            AppLog.i(TAG, "Install session $sessionId committed.")
            // True means committed, not installed. The outcome only arrives at
            // InstallResultReceiver.
            true
        } catch (error: Exception) {
            AppLog.e(TAG, "Starting the install failed", error)
            ProtectionSettings(activity).endOwnInstall()
            false
        }
    }

    /** Whether an update has been downloaded. */
    fun hasPendingUpdate(context: Context): Boolean = pendingFile(context).exists()

    /** Posts a notification on the "updates" channel that the update is ready for installation. */
    fun notifyReady(context: Context, versionName: String) {
        val notifications = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // post.
        notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL_UPDATES,
                context.getString(R.string.channel_updates),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )

        // NOTIFICATION_UPDATE is both the request code and the notification id.
        // FLAG_UPDATE_CURRENT refreshes the one intent, and immutable suffices because nothing
        // fills it in.
        val intent = PendingIntent.getActivity(
            context,
            NOTIFICATION_UPDATE,
            Intent(context, MainActivity::class.java).setAction(ACTION_INSTALL_UPDATE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = Notification.Builder(context, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.update_ready_title, versionName))
            .setContentText(context.getString(R.string.update_ready_text))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()

        try {
            notifications.notify(NOTIFICATION_UPDATE, notification)
        } catch (error: SecurityException) {
            // The downloaded update stays installable, so this is logged only.
            AppLog.w(TAG, "Posting the update notification was refused", error)
        }
    }

    /**
     * Creates the updates directory as a side effect, even from hasPendingUpdate. The mkdirs
     * result is ignored when the directory exists.
     */
    private fun pendingFile(context: Context): File =
        File(context.filesDir, "updates").apply { mkdirs() }.resolve(UPDATE_FILE)

    /** The latest.json from the update host. */
    private fun fetchLatest(): Release {
        val json = JSONObject(httpGet("${Backend.baseUrl()}/latest.json").decodeToString())
        val apkPath = json.getString("apk")
        // A rejected path throws IllegalArgumentException, which checkAndDownload turns into
        // Failed("IllegalArgumentException"). For example, "apk/app.apk" passes, while "apk/../x"
        // and "x/app.apk" do not.
        require(apkPath.startsWith("apk/") && ".." !in apkPath) { "Unexpected APK path" }
        return Release(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            apkPath = apkPath,
            sha256 = json.getString("sha256").lowercase(),
        )
    }

    /** Downloads the APK and writes it atomically: only a complete APK may get its final name. */
    private fun download(release: Release, target: File) {
        val connection = open("${Backend.baseUrl()}/${release.apkPath}")
        try {
            // Any status other than 200 becomes an IOException, so an error page is never written
            // to disk.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // The temporary file sits in the target's directory, so the rename stays on one
            // filesystem. A leftover .part is truncated by the next outputStream().
            val part = File(target.parentFile, "${target.name}.part")
            connection.inputStream.use { input ->
                part.outputStream().use { output -> input.copyTo(output) }
            }
            if (!part.renameTo(target)) throw IOException("rename failed")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The hash proves the file matches our advertised release. The package and signature
     * checks then prove it is a package of this app, with the advertised version code, signed
     * by the same certificate. All checks run before the user is asked to confirm installation.
     */
    private fun verify(context: Context, file: File, latest: Release): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte, so 32 bytes give 64 characters, comparable with the
        // lowercased sha256 from fetchLatest. A byte of -1 formats as "ff" and 10 as "0a".
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != latest.sha256) {
            AppLog.w(TAG, "Update hash mismatch: expected ${latest.sha256}, got $actual.")
            return false
        }

        // Package name, version code and signers as read from the APK file.
        val info = archiveInfo(context, file)
        // getPackageArchiveInfo gives null for a file it cannot parse as a package.
        if (info == null || info.packageName != context.packageName) {
            AppLog.w(TAG, "The update is not a package of this app.")
            return false
        }
        if (info.longVersionCode != latest.versionCode) {
            AppLog.w(TAG, "The update's version code does not match latest.json.")
            return false
        }

        // The package installer checks signatures too, but only after the user has
        // confirmed; a foreign APK is rejected before it gets that far.
        val installed = signatures(context.packageManager.getPackageInfo(context.packageName, SIGNATURE_FLAGS))
        val offered = signatures(info)
        // Two empty sets would compare equal, so the isEmpty check keeps missing signing info on
        // both sides from passing.
        if (installed.isEmpty() || installed != offered) {
            AppLog.w(TAG, "The update is signed with a different key.")
            return false
        }
        return true
    }

    private fun archiveInfo(context: Context, file: File): PackageInfo? =
        context.packageManager
            .getPackageArchiveInfo(file.path, SIGNATURE_FLAGS)

    /**
     * With one signer the comparison uses the certificate history, so both sides must share the
     * same rotation lineage. The Set makes the order of certificates irrelevant.
     */
    private fun signatures(info: PackageInfo): Set<String> = info.signingInfo
        ?.let { signing ->
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        }
        .orEmpty()
        .map { it.toCharsString() }
        .toSet()

    private fun httpGet(url: String): ByteArray {
        val connection = open(url)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // Reads the whole body into memory.
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Both are in milliseconds: 15 s to connect, and 30 s between reads rather than for the
        // whole transfer. A slow but steady download can therefore take longer.
        connection.connectTimeout = Backend.CONNECT_TIMEOUT_MS
        connection.readTimeout = Backend.READ_TIMEOUT_MS
        // The User-Agent carries the Android SDK level, not the app version.
        connection.setRequestProperty("User-Agent", "DJI-Monitor/${Build.VERSION.SDK_INT}")
        return connection
    }

    /** PackageManager flag that makes it fill in the signing info we read. */
    private val SIGNATURE_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES
}
