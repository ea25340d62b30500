/*
 * Fetches a driving route from the OSRM demo router and turns its GeoJSON line into points with
 * running distances. Fetch failures, parse failures, missing routes and routes with fewer than two
 * points all become a TripException.
 */
package com.pelrolin.cerca.assistant

import kotlin.Pair
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// Routing (OSRM)
// ─────────────────────────────────────────────────────────────────────────────

/** Public OSRM demo router (HTTPS; no key). */
private const val OSRM = "https://router.project-osrm.org"

internal suspend fun route(from: Place, to: Place): Route {
    val url = "$OSRM/route/v1/driving/${from.lon},${from.lat};${to.lon},${to.lat}" +
        "?overview=full&geometries=geojson"
    val json = runCatching { JSONObject(get(url)) }.getOrElse {
        throw TripException("No pude calcular la ruta. Inténtalo en un rato.")
    }
    val r = json.optJSONArray("routes")?.optJSONObject(0)
        ?: throw TripException("No hay ruta en coche hasta ${to.name}.")
    val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
    val pts = (0 until coords.length()).map { i ->
        val c = coords.getJSONArray(i) // GeoJSON is [lon, lat]
        Pair(c.getDouble(1), c.getDouble(0))
    }
    if (pts.size < 2) throw TripException("No hay ruta en coche hasta ${to.name}.")
    val cum = DoubleArray(pts.size)
    // cum[i] is the distance from the start to point i, so legs of 1.2 km and 0.8 km give 0, 1.2,
    // 2.0, and the last entry is the total.
    for (i in 1 until pts.size) cum[i] = cum[i - 1] + km(pts[i - 1], pts[i])
    // OSRM gives the duration in seconds, so dividing by 60 and truncating gives whole minutes, or
    // 0 when the field is missing.
    return Route(pts, cum, cum.last(), (r.optDouble("duration", 0.0) / 60).toInt())
}
