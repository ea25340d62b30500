// Stand-in for the app's download host (update channel and speed-limit database): serves on
// 127.0.0.1 what a run publishes. publish() adds a release: its APK at /app/cerca-<name>.apk and an
// entry in /app/version.json ({"latest":{...},"changelog":[...]}, newest first); file() serves any
// other path (e.g. /cerca/speed-limits/spain.meta.json). Unknown paths answer 404.
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves stored bodies by exact path from memory. Each publish rebuilds version.json and picks
 * "latest" by the highest versionCode, not by the last one published. hits counts every answered
 * request, 404s included.
 */
class UpdateServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    private val releases = mutableListOf<JSONObject>()
    val hits = AtomicInteger()
    val base get() = "http://127.0.0.1:${server.address.port}"
    val versionUrl get() = "$base/app/version.json"

    init {
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
            hits.incrementAndGet()
        }
        server.start()
    }

    fun file(path: String, body: ByteArray) { files[path] = body }

    @Synchronized fun publish(versionCode: Int, versionName: String, apk: ByteArray, vararg changes: String) {
        val apkPath = "/app/cerca-$versionName.apk"
        file(apkPath, apk)
        releases += JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("date", java.time.LocalDate.now().toString()).put("changes", JSONArray(changes.toList()))
        val latest = releases.maxBy { it.getInt("versionCode") }
        val json = JSONObject()
            .put("latest", JSONObject().put("versionCode", latest.getInt("versionCode"))
                .put("versionName", latest.getString("versionName"))
                .put("apkUrl", "$base/app/cerca-${latest.getString("versionName")}.apk")
                .put("sizeBytes", files["/app/cerca-${latest.getString("versionName")}.apk"]!!.size))
            .put("changelog", JSONArray(releases.sortedByDescending { it.getInt("versionCode") }))
        file("/app/version.json", json.toString().toByteArray())
    }

    override fun close() = server.stop(0)
}
