/*
 * Builds the report in send and posts it to the backend's /report path, then turns the HTTP
 * outcome into a Result that the caller can show. The body holds the trimmed description, the
 * version and device strings, the key=value lines from state(), and networkActivity() after the
 * app log. The request runs on the calling thread and blocks until the connect or read timeout is
 * reached. Failures come back as a Result.Failed reason, except where the exception is not an
 * IOException.
 */
package com.selrodor.djimonitor.report

import android.content.Context
import android.os.Build
import com.selrodor.djimonitor.Backend
import com.selrodor.djimonitor.admin.DeviceOwnerPolicy
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.ProtectionSettings
import com.selrodor.djimonitor.guard.GuardAccessibilityService
import com.selrodor.djimonitor.update.Updater
import com.selrodor.djimonitor.vpn.BlockVpnService
import com.selrodor.djimonitor.vpn.NetworkLog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a problem report to the report worker, which answers with an issue number.
 *
 * The description, the app's state, the whole app log and the recent network
 * activity go together in one JSON body.
 */
object ReportSender {

    private const val TAG = "ReportSender"

    /**
     * Counted in characters: take keeps the first 4000, so a 5000-character text loses its last
     * 1000, and a shorter text goes unchanged.
     */
    private const val MAX_DESCRIPTION = 4000

    /**
     * Failed.reason is always short: "HTTP <code>", "bad answer", or an exception's simple class
     * name.
     */
    sealed class Result {
        class Sent(val issueNumber: Int) : Result()
        class Failed(val reason: String) : Result()
    }

    fun send(context: Context, description: String): Result {
        AppLog.i(TAG, "Sending a report.")
        // The JSON is turned into UTF-8 bytes before connecting, so the exact byte length is known
        // for the fixed-length streaming set below.
        val body = JSONObject()
            .put("key", Backend.REPORT_KEY)
            .put("description", description.take(MAX_DESCRIPTION))
            .put("appVersion", versionName(context))
            .put("versionCode", Updater.installedVersionCode(context))
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("state", state(context))
            // The network activity follows the app log.
            .put("log", AppLog.readAll() + "\n\n===== Network activity =====\n" + networkActivity())
            .toString()
            .encodeToByteArray()

        val conn = (URL(Backend.baseUrl() + "/report").openConnection() as HttpURLConnection).apply {
            connectTimeout = Backend.CONNECT_TIMEOUT_MS
            readTimeout = Backend.READ_TIMEOUT_MS
            requestMethod = "POST"
            doOutput = true
            // The length is counted in bytes, not characters, so non-ASCII text in the description
            // still matches what is written.
            setFixedLengthStreamingMode(body.size)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        return try {
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // errorStream can be null, and the ?. with orEmpty then leaves an empty reply rather
            // than throwing.
            val reply = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().decodeToString() }
                .orEmpty()
            if (code !in 200..299) {
                AppLog.w(TAG, "The report was refused: HTTP $code $reply")
                Result.Failed("HTTP $code")
            } else {
                // A missing "issue" field gives Sent(0). An empty or non-JSON reply throws
                // JSONException, which returns "bad answer" from inside the try, and the finally
                // still runs.
                val issue = try { JSONObject(reply).optInt("issue", 0) } catch (e: JSONException) {
                    AppLog.w(TAG, "The report answer was not understood", e)
                    return Result.Failed("bad answer")
                }
                AppLog.i(TAG, "Report sent as issue #$issue.")
                Result.Sent(issue)
            }
        } catch (e: IOException) {
            // No network or the worker is down.
            AppLog.w(TAG, "Sending the report failed", e)
            // A connect or read timeout arrives as SocketTimeoutException, an IOException, so the
            // reason becomes "SocketTimeoutException".
            Result.Failed(e.javaClass.simpleName)
        } finally {
            // Runs on every path out of the try, including the early return for a bad answer.
            conn.disconnect()
        }
    }

    /**
     * The app's state as plain values, one per line.
     */
    private fun state(context: Context): String {
        // Sorting the domain and package sets keeps their order stable between reports, and an
        // empty set gives a bare "domains=".
        val settings = ProtectionSettings(context)
        val owner = DeviceOwnerPolicy(context)
        return listOf(
            "blocking running=" + BlockVpnService.running + " wanted=" + settings.blockingWanted,
            "armed=" + settings.armed + " unlocked=" + settings.isUnlocked(),
            "admin=" + owner.isAdminActive + " owner=" + owner.isDeviceOwner,
            "guard=" + GuardAccessibilityService.isEnabled(context),
            "usbDebugging=" + GuardAccessibilityService.isUsbDebuggingOn(context),
            "installAllowed=" + context.packageManager.canRequestPackageInstalls(),
            "domains=" + settings.allowedDomains.sorted().joinToString(","),
            "fullAccessApps=" + settings.extraAllowedPackages.sorted().joinToString(","),
        ).joinToString("\n")
    }

    /** The allowed/blocked counts and the recent network activity in reverse order, one line each. */
    private fun networkActivity(): String {
        // Times are formatted in the device's default time zone, and Locale.US keeps the digits
        // ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val (allowed, blocked) = NetworkLog.counts()
        return "allowed=$allowed blocked=$blocked\n" +
            NetworkLog.recent().reversed().joinToString("\n") { e ->
                "${fmt.format(Date(e.timeMs))} ${e.verdict} ${e.name}"
            }
    }

    /**
     * The two-argument getPackageInfo is deprecated on newer APIs, and versionName may be null,
     * which gives "".
     */
    @Suppress("DEPRECATION")
    private fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}
