// Stand-in for the weather services the app reaches: Open-Meteo (api.open-meteo.com/v1/forecast),
// AEMET OpenData (opendata.aemet.es, two-step: metadata with a `datos` URL, then the data in
// Latin-1) and the windy.com wind map embed page (embed.windy.com/embed2.html). It serves what a
// run provides, looked up by the request's coordinates or municipality code.
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs an HTTP server on a free loopback port that answers the Open-Meteo, AEMET and wind-map
 * paths from the forecasts and municipality arrays registered through the provide methods. It
 * passes that port to HostRedirect.route for each service host. Data must be registered before the
 * request that needs it, and close stops the server.
 */
class WeatherStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val forecasts = mutableMapOf<Pair<Double, Double>, JSONObject>()
    private val municipios = mutableMapOf<String, JSONArray>()
    /** AEMET key this service accepts. */
    var aemetKey = "clave-de-prueba"
    /** Coordinates of the Open-Meteo requests received, in order. */
    val forecastRequests = mutableListOf<Pair<Double, Double>>()

    init {
        server.createContext("/v1/forecast") { ex -> openMeteo(ex) }
        server.createContext("/opendata/api/prediccion/especifica/municipio/diaria/") { ex -> aemetMeta(ex) }
        server.createContext("/opendata/sh/") { ex -> aemetData(ex) }
        server.createContext("/embed2.html") { ex ->
            send(ex, 200, "<html><body>Viento ${ex.requestURI.query}</body></html>", "text/html; charset=utf-8")
        }
        server.start()
        for (h in listOf("api.open-meteo.com", "opendata.aemet.es", "embed.windy.com"))
            HostRedirect.route(h, server.address.port)
    }

    /** Open-Meteo forecast document for the place at [lat],[lng]. */
    fun provideForecast(lat: Double, lng: Double, doc: JSONObject) { forecasts[lat to lng] = doc }

    /** AEMET daily forecast array for a municipality code. */
    fun provideMunicipio(id: String, data: JSONArray) { municipios[id] = data }

    private fun openMeteo(ex: HttpExchange) {
        val q = query(ex)
        val lat = q["latitude"]?.toDoubleOrNull(); val lng = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lng == null) return send(ex, 400, """{"error":true,"reason":"latitude and longitude required"}""")
        // Unlike Open-Meteo, which forecasts any valid coordinate, this answers 404 unless a
        // provided place lies within 0.01 degrees in both latitude and longitude.
        forecastRequests += lat to lng
        // The nearest provided place within ~1 km answers.
        val hit = forecasts.entries.filter { Math.abs(it.key.first - lat) < 0.01 && Math.abs(it.key.second - lng) < 0.01 }
            .minByOrNull { Math.abs(it.key.first - lat) + Math.abs(it.key.second - lng) }
            ?: return send(ex, 404, """{"error":true,"reason":"no data for this place"}""")
        val doc = JSONObject(hit.value.toString())
        q["forecast_days"]?.toIntOrNull()?.let { days -> trimDaily(doc, days) }
        send(ex, 200, doc.toString())
    }

    private fun trimDaily(doc: JSONObject, days: Int) {
        val daily = doc.optJSONObject("daily") ?: return
        for (k in daily.keys().asSequence().toList()) {
            val a = daily.optJSONArray(k) ?: continue
            daily.put(k, JSONArray((0 until minOf(days, a.length())).map { a.get(it) }))
        }
    }

    private fun aemetMeta(ex: HttpExchange) {
        val id = ex.requestURI.path.substringAfterLast('/')
        val key = query(ex)["api_key"] ?: ex.requestHeaders.getFirst("api_key")
        val body = when {
            key != aemetKey -> JSONObject().put("estado", 401).put("descripcion", "API key invalido")
            id !in municipios -> JSONObject().put("estado", 404).put("descripcion", "No hay datos que satisfagan esos criterios")
            else -> JSONObject().put("estado", 200).put("descripcion", "exito")
                .put("datos", "https://opendata.aemet.es/opendata/sh/$id")
        }
        send(ex, 200, body.toString())
    }

    private fun aemetData(ex: HttpExchange) {
        val data = municipios[ex.requestURI.path.substringAfterLast('/')] ?: return send(ex, 404, "[]")
        send(ex, 200, data.toString(), "application/json;charset=ISO-8859-15", charset("ISO-8859-15"))
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json; charset=utf-8",
                     cs: java.nio.charset.Charset = Charsets.UTF_8) {
        val bytes = body.toByteArray(cs)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
