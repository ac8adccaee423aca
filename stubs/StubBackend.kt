/*
 * Stand-in for the app's backend, which can't be had here: the update host (GET latest.json and
 * the files under apk/) and the report worker (POST /report). A small working server on this
 * machine's loopback address, started by the tests and by the README's command.
 */
package com.selrodor.djimonitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONException
import org.json.JSONObject

/** Serves the release files in [root] and keeps each report with the right [key] in root/reports. */
class StubBackend(private val root: File, private val key: String, port: Int) : Closeable {

    val reports = File(root, "reports")
    private var issues = reports.list()?.size ?: 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        when {
            exchange.requestMethod == "POST" && path == "report" -> report(exchange)
            exchange.requestMethod == "GET" && (path == "latest.json" || path.startsWith("apk/")) -> serve(exchange, path)
            else -> reply(exchange, 404, "not found")
        }
    }

    private fun report(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val json = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return reply(exchange, 400, "not JSON")
        }
        if (json.optString("key") != key) return reply(exchange, 403, "wrong key")
        val issue = synchronized(this) {
            reports.mkdirs()
            File(reports, "${++issues}.json").writeText(body)
            issues
        }
        reply(exchange, 200, JSONObject().put("issue", issue).toString())
    }

    private fun serve(exchange: HttpExchange, path: String) {
        val file = File(root, path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.canonicalPath + File.separator)) {
            return reply(exchange, 404, "not found")
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.encodeToByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        /** Arguments: the folder with latest.json and apk/, the report key, the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            StubBackend(File(args[0]), args[1], args[2].toInt())
            println("Stub backend on http://127.0.0.1:${args[2]} serving ${File(args[0]).absolutePath}")
        }
    }
}
