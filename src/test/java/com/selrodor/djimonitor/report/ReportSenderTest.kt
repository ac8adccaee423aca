/*
 * Sends a problem report through ReportSender to a local StubBackend and reads the stored JSON
 * back from the stub's folder. The first send uses the report key. It must store a description cut
 * to 4000 characters, a state summary and recent log lines. The second send uses a key the stub
 * rejects and must come back as a failure that names the HTTP status.
 */
package com.selrodor.djimonitor.report

import com.selrodor.djimonitor.Backend
import com.selrodor.djimonitor.core.AppLog
import com.selrodor.djimonitor.core.ProtectionSettings
import com.selrodor.djimonitor.stubs.StubBackend
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportSenderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun sendStoresDescriptionStateAndLogOrNamesTheRefusal() {
        val app = RuntimeEnvironment.getApplication()
        // The domains are set out of order, so the state line shows that they come out sorted.
        ProtectionSettings(app).apply { armed = true; allowedDomains = setOf("b.example", "a.example") }
        AppLog.i("ReportSenderTest", "line before the report")
        val text = "The map stays blank. " + "x".repeat(4000)
        // use closes the stub once the send has returned, which frees port 18080 for the next
        // stub.
        val sent = StubBackend(tmp.root, Backend.REPORT_KEY, 18080).use { ReportSender.send(app, text) }
        val report = JSONObject(File(tmp.root, "reports/${(sent as ReportSender.Result.Sent).issueNumber}.json").readText())
        assertEquals(text.take(4000), report.getString("description"))
        val state = report.getString("state").lines()
        assertTrue(state.containsAll(listOf("armed=true unlocked=false", "domains=a.example,b.example")))
        assertTrue("line before the report" in report.getString("log"))
        val refused = StubBackend(tmp.newFolder(), "another key", 18080).use { ReportSender.send(app, text) }
        assertEquals("HTTP 403", (refused as ReportSender.Result.Failed).reason)
    }
}
