// Stand-in for the Nominatim geocoder (nominatim.openstreetmap.org): /search and /reverse answered
// from the places a run provides. Search matches every word of the query against a place's
// display name (case and accents ignored); reverse gives the nearest place within ~5 km.
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class NominatimStandIn : AutoCloseable {
    class Place(val displayName: String, val lat: Double, val lng: Double)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val places = mutableListOf<Place>()

    init {
        server.createContext("/search") { ex -> search(ex) }
        server.createContext("/reverse") { ex -> reverse(ex) }
        server.start()
        HostRedirect.route("nominatim.openstreetmap.org", server.address.port)
    }

    fun provide(displayName: String, lat: Double, lng: Double) { places += Place(displayName, lat, lng) }

    private fun search(ex: HttpExchange) {
        val q = query(ex)
        val words = fold(q["q"].orEmpty()).split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val limit = q["limit"]?.toIntOrNull() ?: 10
        val hits = places.filter { p -> words.isNotEmpty() && words.all { it in fold(p.displayName) } }.take(limit)
        send(ex, 200, JSONArray(hits.map { json(it) }).toString())
    }

    private fun reverse(ex: HttpExchange) {
        val q = query(ex)
        val lat = q["lat"]?.toDoubleOrNull(); val lng = q["lon"]?.toDoubleOrNull()
        if (lat == null || lng == null) return send(ex, 400, """{"error":"lat and lon required"}""")
        val near = places.minByOrNull { dist(it, lat, lng) }?.takeIf { dist(it, lat, lng) < 0.05 }
        send(ex, 200, (near?.let { json(it) } ?: JSONObject().put("error", "Unable to geocode")).toString())
    }

    private fun dist(p: Place, lat: Double, lng: Double) =
        Math.hypot(p.lat - lat, (p.lng - lng) * Math.cos(Math.toRadians(lat)))

    /**
     * Only display_name, lat, lon and name are returned, parameters such as format, zoom,
     * countrycodes or addressdetails are ignored, and limit has no cap; Nominatim itself honours
     * them, caps limit at 40 and adds fields like place_id, boundingbox and address.
     */
    private fun json(p: Place) = JSONObject().put("display_name", p.displayName)
        .put("lat", p.lat.toString()).put("lon", p.lng.toString()).put("name", p.displayName.substringBefore(','))

    private fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
