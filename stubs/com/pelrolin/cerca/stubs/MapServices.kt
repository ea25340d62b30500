// Stand-in for the map web services the screens call: the raster tile servers (OSM, Esri, OSM HOT)
// answer every /z/x/y or .../tile/z/y/x request with a plain 256 px placeholder PNG (a light square
// with a grid line and a darker shade per zoom level), and the OSRM routing service
// (routing.openstreetmap.de, and the public router.project-osrm.org) computes a road path between the
// two points of a /route request on a street grid: north-south first, then east-west, sampled every
// ~25 m, with its length as distance and the time to drive it at 50 km/h as duration.
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class MapServices : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile var tilesServed = 0

    init {
        server.createContext("/routed-car/route/v1/driving/") { ex -> route(ex) }
        server.createContext("/route/v1/driving/") { ex -> route(ex) }
        server.createContext("/") { ex -> tile(ex) }
        server.start()
        val port = server.address.port
        listOf("tile.openstreetmap.org", "a.tile.openstreetmap.org", "b.tile.openstreetmap.org", "c.tile.openstreetmap.org",
            "server.arcgisonline.com", "services.arcgisonline.com",
            "a.tile.openstreetmap.fr", "b.tile.openstreetmap.fr", "c.tile.openstreetmap.fr",
            "routing.openstreetmap.de", "router.project-osrm.org").forEach { HostRedirect.route(it, port) }
    }

    private fun tile(ex: HttpExchange) {
        val nums = Regex("\\d+").findAll(ex.requestURI.path).map { it.value.toInt() }.toList()
        if (nums.size < 3) return send(ex, 404, "text/plain", "not a tile".toByteArray())
        val z = nums[nums.size - 3]
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val shade = (235 - (z % 20) * 4).coerceIn(150, 235)
        g.color = Color(shade, shade, minOf(255, shade + 15)); g.fillRect(0, 0, 256, 256)
        g.color = Color(190, 190, 200); g.drawRect(0, 0, 255, 255)
        g.dispose()
        val out = ByteArrayOutputStream(); ImageIO.write(img, "png", out)
        tilesServed++
        send(ex, 200, "image/png", out.toByteArray())
    }

    private fun route(ex: HttpExchange) {
        val pts = ex.requestURI.path.substringAfterLast('/').split(';').map { p -> p.split(',').map { it.toDouble() } }
        if (pts.size < 2) return send(ex, 400, "application/json", """{"code":"InvalidQuery"}""".toByteArray())
        val (lng1, lat1) = pts[0]; val (lng2, lat2) = pts[1]
        // The corner of the L: go north/south along the first street, then east/west.
        val legs = listOf(doubleArrayOf(lng1, lat1), doubleArrayOf(lng1, lat2), doubleArrayOf(lng2, lat2))
        val coords = JSONArray(); var dist = 0.0
        coords.put(JSONArray(listOf(lng1, lat1)))
        for (i in 1 until legs.size) {
            val a = legs[i - 1]; val b = legs[i]
            val len = meters(a[1], a[0], b[1], b[0]); dist += len
            val n = maxOf(1, (len / 25).toInt())
            for (k in 1..n) coords.put(JSONArray(listOf(a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n)))
        }
        val body = JSONObject().put("code", "Ok").put("routes", JSONArray().put(
            JSONObject().put("distance", dist).put("duration", dist / (50 / 3.6)).put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))))
        send(ex, 200, "application/json", body.toString().toByteArray())
    }

    private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 2 * 6_371_000.0 * Math.asin(Math.sqrt(h))
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
