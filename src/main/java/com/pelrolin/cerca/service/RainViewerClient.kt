/*
 * Downloads a JSON radar index on the IO dispatcher, turns each past and nowcast entry into a
 * Frame with millisecond time, path and kind, and wraps the result with the shared host in a
 * Result. The host is stored once rather than per frame, so callers must pass Frames.host into
 * tileUrlTemplate.
 */
package com.pelrolin.cerca.service

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches the RainViewer radar index. Returns a list of frames
 * sorted by time, each pointing to a tile URL template.
 *
 * Tile URL template:
 *   {host}{path}/{size}/{z}/{x}/{y}/{color}/1_1.png
 */
object RainViewerClient {

    data class Frames(
        val host: String,
        val frames: List<Frame>
    )

    data class Frame(
        val timeMs: Long,
        val path: String,
        val kind: Kind
    ) {
        enum class Kind { PAST, NOWCAST }

        /** Build the tile URL template for this frame. */
        fun tileUrlTemplate(host: String, size: Int = 256, color: Int = 2): String =
            "${host}${path}/$size/{z}/{x}/{y}/$color/1_1.png"
    }

    /**
     * Any exception, such as a bad status, a missing key or a timeout, becomes a failed Result
     * instead of being thrown.
     */
    suspend fun fetch(): Result<Frames> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL("https://api.rainviewer.com/public/weather-maps.json")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            try {
                // Reading responseCode sends the request, and any non-200 status aborts before
                // parsing.
                if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(body)
                val host = root.getString("host")
                val radar = root.getJSONObject("radar")
                val out = ArrayList<Frame>()
                // A missing past or nowcast array counts as empty, but a missing host or radar key
                // fails the whole fetch.
                val past = radar.optJSONArray("past")
                if (past != null) {
                    for (i in 0 until past.length()) {
                        val o = past.getJSONObject(i)
                        // Seconds become milliseconds here, so 1700000000 becomes 1700000000000.
                        out.add(Frame(
                            timeMs = o.getLong("time") * 1000L,
                            path = o.getString("path"),
                            kind = Frame.Kind.PAST
                        ))
                    }
                }
                val nowcast = radar.optJSONArray("nowcast")
                if (nowcast != null) {
                    for (i in 0 until nowcast.length()) {
                        val o = nowcast.getJSONObject(i)
                        out.add(Frame(
                            timeMs = o.getLong("time") * 1000L,
                            path = o.getString("path"),
                            kind = Frame.Kind.NOWCAST
                        ))
                    }
                }
                // Both arrays are merged by timestamp alone, not grouped by kind.
                Frames(host = host, frames = out.sortedBy { it.timeMs })
            } finally {
                conn.disconnect()
            }
        }
    }
}
