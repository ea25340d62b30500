// Stand-in for the radio-browser station directory (de2.api.radio-browser.info): /json/stations/search
// answers from the stations a run provides, matching `name` (part of the station's name) or `tag`
// (one of its tags), case ignored, most clicked first, cut to `limit`.
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class RadioDirectoryStandIn : AutoCloseable {
    class Station(val name: String, val country: String, val url: String, val tags: List<String>, val clicks: Int)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val stations = mutableListOf<Station>()

    init {
        server.createContext("/json/stations/search") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8").lowercase() }
            // Only one filter applies (name before tag), a tag must match whole and results always
            // sort by clicks; radio-browser combines filters, matches tags partly unless tagExact
            // is set, and orders by name by default.
            val hits = stations.filter { s ->
                q["name"]?.let { it in s.name.lowercase() } ?: q["tag"]?.let { t -> s.tags.any { it.lowercase() == t } } ?: true
            }.sortedByDescending { it.clicks }.take(q["limit"]?.toIntOrNull() ?: 100000)
            val body = JSONArray(hits.map {
                JSONObject().put("name", it.name).put("country", it.country).put("url", it.url).put("url_resolved", it.url)
                    .put("bitrate", 128).put("codec", "mp3").put("tags", it.tags.joinToString(","))
            }).toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        HostRedirect.route("de2.api.radio-browser.info", server.address.port)
    }

    fun provide(name: String, country: String, url: String, tags: List<String> = emptyList(), clicks: Int = 0) {
        stations += Station(name, country, url, tags, clicks)
    }

    override fun close() = server.stop(0)
}
