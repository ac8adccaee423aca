/*
 * Mirrors each log call to logcat and appends a timestamped line to a file under filesDir/logs,
 * keeping only the current file and one previous file. Until init sets the directory, file output
 * is silently dropped and readAll returns an empty string. write and readAll are synchronized on
 * the object, so rotating and appending never interleave with reading.
 */
package com.selrodor.djimonitor.core

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A small file log on top of `android.util.Log`.
 *
 * Not a logging framework: two rotated files, synchronous writes, readable as one text.
 */
object AppLog {

    private const val FILE = "app.log"
    private const val PREVIOUS = "app.log.1"
    private const val MAX_BYTES = 512 * 1024L

    /**
     * This is only used inside the synchronized write, which matters because SimpleDateFormat is
     * not thread-safe.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private var directory: File? = null

    fun init(context: Context) {
        val dir = File(context.filesDir, "logs")
        dir.mkdirs()
        directory = dir
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        write("I", tag, message)
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
        write("W", tag, describe(message, error))
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
        write("E", tag, describe(message, error))
    }

    /** The retained log, oldest entries first. */
    @Synchronized
    fun readAll(): String {
        val dir = directory ?: return ""
        return listOf(PREVIOUS, FILE)
            .map { File(dir, it) }
            .filter { it.exists() }
            .joinToString("") { it.readText() }
    }

    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        val dir = directory ?: return
        try {
            val file = File(dir, FILE)
            // Rotation is checked before the append, so the current file can exceed the limit by
            // one line. At 524,289 bytes, the next write moves it to the previous file and starts
            // a new one.
            if (file.length() > MAX_BYTES) {
                File(dir, PREVIOUS).delete()
                file.renameTo(File(dir, PREVIOUS))
            }
            file.appendText("${format.format(Date())} $level $tag: $message\n")
        } catch (e: IOException) {
            // The log must not produce problems of its own.
            Log.w("AppLog", "Writing the log failed: ${e.message}")
        }
    }

    private fun describe(message: String, error: Throwable?): String =
        if (error == null) message else "$message\n${Log.getStackTraceString(error).trimEnd()}"
}
