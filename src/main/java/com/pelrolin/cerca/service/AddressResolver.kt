/*
 * Calls the public Nominatim search and reverse endpoints with HTTP GET on the IO dispatcher,
 * asking for Spanish names, and converts each JSON reply. get performs the shared request, and
 * runCatching swallows any exception from it or from parsing.
 */
package com.pelrolin.cerca.service

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Geocodificación con Nominatim (OpenStreetMap): búsqueda de lugares por nombre
 * y dirección de unas coordenadas. Los fallos dan lista vacía o null.
 */
object AddressResolver {

    /** Un resultado de búsqueda; [displayName] va separado por comas ("Sevilla, Andalucía, España"). */
    data class SearchHit(val displayName: String, val lat: Double, val lng: Double)

    private const val BASE = "https://nominatim.openstreetmap.org"

    suspend fun search(q: String, limit: Int): List<SearchHit> = withContext(Dispatchers.IO) {
        runCatching {
            val arr = JSONArray(get("$BASE/search?format=jsonv2&accept-language=es&limit=$limit&q=" +
                URLEncoder.encode(q, "UTF-8")))
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .map { SearchHit(it.getString("display_name"), it.getString("lat").toDouble(), it.getString("lon").toDouble()) }
        }.getOrDefault(emptyList())
    }

    suspend fun reverse(lat: Double, lng: Double): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Locale.US keeps a decimal point in the coordinates, which are printed with six
            // decimals. A blank display_name gives null.
            JSONObject(get(String.format(Locale.US, "%s/reverse?format=jsonv2&accept-language=es&lat=%.6f&lon=%.6f", BASE, lat, lng)))
                .optString("display_name").takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 10000
        // A non-2xx status throws from inputStream, which the callers turn into an empty list or
        // null.
        c.setRequestProperty("User-Agent", "Cerca/2 (cerca.example; app familiar)")
        try { return c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }
}
