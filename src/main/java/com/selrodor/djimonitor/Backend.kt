package com.selrodor.djimonitor

/**
 * The backend endpoint and the shared key that authorises reports on it.
 *
 * This is NOT real security: anything inside an APK can be read. Do NOT reuse the key as a
 * cryptographic key.
 */
object Backend {
    const val BASE_URL = "https://dji-monitor.example"
    /** The system property that points the backend elsewhere, such as at a stand-in on this machine. */
    const val BASE_URL_PROPERTY = "djimonitor.backend"
    const val REPORT_KEY = "REPORT_KEY_PLACEHOLDER"
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s to read.
     */
    const val CONNECT_TIMEOUT_MS = 15_000
    const val READ_TIMEOUT_MS = 30_000

    fun baseUrl(): String = System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL
}
