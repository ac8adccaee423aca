/*
 * Stand-in for the system installer's side of a PackageInstaller session. Robolectric's own
 * session drops the written bytes and answers a commit at once with a result broadcast that has
 * no EXTRA_STATUS. This one keeps what the app wrote and the IntentSender it committed with, so a
 * run answers as the installer does: STATUS_PENDING_USER_ACTION with the confirmation screen,
 * then STATUS_SUCCESS or a failure.
 */
package com.selrodor.djimonitor.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class ShadowInstallSession : ShadowPackageInstaller.ShadowSession() {

    /** The bytes the app wrote into the session. */
    val written = ByteArrayOutputStream()

    private var writing = false
    private var statusReceiver: IntentSender? = null

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        writing = true
        return object : FilterOutputStream(written) {
            override fun close() {
                writing = false
            }
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // The system refuses a commit while a written file is still open.
        if (writing) throw SecurityException("Files still open")
        this.statusReceiver = statusReceiver
    }

    /**
     * The installer's answer: [status] (and for STATUS_PENDING_USER_ACTION the [confirm] screen)
     * filled into the committed intent, delivered before this returns.
     */
    fun answer(status: Int, confirm: Intent? = null) {
        val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
        if (confirm != null) result.putExtra(Intent.EXTRA_INTENT, confirm)
        checkNotNull(statusReceiver) { "Not committed" }
            .sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
