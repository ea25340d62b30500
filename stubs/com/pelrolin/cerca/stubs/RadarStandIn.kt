// Stand-in for the rain radar sources: RainViewer's public index (api.rainviewer.com
// /public/weather-maps.json) and tiles (tilecache.rainviewer.com/<path>/256/z/x/y/2/1_1.png), and
// the own radar mosaic (mosaic.example/radar/index.json and its per-zone image files). It serves
// the frames, zones and images that a run provides.
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class RadarStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val past = mutableListOf<Long>()
    private val nowcast = mutableListOf<Long>()
    private val tiles = mutableMapOf<Long, ByteArray>()
    private val zonas = JSONObject()
    private val mosaicFrames = mutableListOf<JSONObject>()
    private val files = mutableMapOf<String, ByteArray>()
    /** Paths of the requests received, in order. */
    val requests = mutableListOf<String>()

    init {
        server.createContext("/public/weather-maps.json") { ex -> send(ex, 200, rainViewerIndex().toString().toByteArray()) }
        server.createContext("/v2/radar/") { ex ->
            val t = ex.requestURI.path.removePrefix("/v2/radar/").substringBefore('/').toLongOrNull()
            tiles[t]?.let { send(ex, 200, it, "image/png") } ?: send(ex, 404, ByteArray(0))
        }
        server.createContext("/radar/") { ex ->
            val name = ex.requestURI.path.removePrefix("/radar/")
            if (name == "index.json") {
                if (mosaicFrames.isEmpty()) return@createContext send(ex, 404, ByteArray(0))
                send(ex, 200, JSONObject().put("zonas", zonas).put("frames", JSONArray(mosaicFrames)).toString().toByteArray())
            } else files[name]?.let { send(ex, 200, it, "image/png") } ?: send(ex, 404, ByteArray(0))
        }
        server.start()
        for (h in listOf("api.rainviewer.com", "tilecache.rainviewer.com", "mosaic.example"))
            HostRedirect.route(h, server.address.port)
    }

    /** A RainViewer frame at unix second [time], observed or forecast, whose tiles are [png]. */
    fun provideRainViewerFrame(time: Long, png: ByteArray, forecast: Boolean = false) {
        (if (forecast) nowcast else past) += time; tiles[time] = png
    }

    /** A mosaic zone with its north/south/west/east bounds. */
    fun provideZona(key: String, n: Double, s: Double, w: Double, e: Double) {
        zonas.put(key, JSONObject().put("n", n).put("s", s).put("w", w).put("e", e))
    }

    /** A mosaic frame at unix second [t] with one image per zone (a zone left out has none). */
    fun provideMosaicFrame(t: Long, images: Map<String, ByteArray>) {
        val f = JSONObject().put("t", t)
        for ((zona, png) in images) { val name = "$zona-$t.png"; files[name] = png; f.put(zona, name) }
        mosaicFrames += f
    }

    private fun rainViewerIndex() = JSONObject().put("version", "2.0").put("host", "https://tilecache.rainviewer.com")
        .put("radar", JSONObject()
            .put("past", JSONArray(past.sorted().map { JSONObject().put("time", it).put("path", "/v2/radar/$it") }))
            .put("nowcast", JSONArray(nowcast.sorted().map { JSONObject().put("time", it).put("path", "/v2/radar/$it") })))

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        requests += ex.requestURI.path
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { if (body.isNotEmpty()) it.write(body) }
    }

    override fun close() = server.stop(0)
}
