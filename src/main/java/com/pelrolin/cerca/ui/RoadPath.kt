package com.pelrolin.cerca.ui

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Ruta por carretera: pide la geometría a OSRM (`routing.openstreetmap.de`, perfil coche,
 * endpoint /route) + utilidades de geo (distancia y rumbo).
 */
object RoadPath {
    private const val OSRM = "https://routing.openstreetmap.de/routed-car/route/v1/driving/"

    /** Geometría de una ruta con longitud acumulada para interpolar. */
    class Track(val lats: DoubleArray, val lngs: DoubleArray) {
        /**
         * cum[i] is the metres travelled from the first point to point i, and cum[0] is 0.
         */
        private val cum = DoubleArray(lats.size).also { c ->
            for (i in 1 until lats.size) c[i] = c[i - 1] + distM(lats[i - 1], lngs[i - 1], lats[i], lngs[i])
        }
        val total get() = cum.last()

        /** Punto a `t` (0..1) de la longitud + bearing del tramo donde cae (null si el tramo mide ≤ 0,5 m). */
        fun at(t: Double): Triple<Double, Double, Float?> {
            val d = total * t.coerceIn(0.0, 1.0)
            var i = 1
            // This finds the first point whose cumulative distance reaches d, and i never drops
            // below 1. With cum [0, 100, 250] and t 0.5, d is 125, i is 2 and f is 25/150.
            while (i < cum.size - 1 && cum[i] < d) i++
            val seg = cum[i] - cum[i - 1]
            // A zero-length segment from duplicate points takes its end point instead of dividing
            // by zero.
            val f = if (seg > 0) (d - cum[i - 1]) / seg else 1.0
            val lat = lats[i - 1] + (lats[i] - lats[i - 1]) * f
            val lng = lngs[i - 1] + (lngs[i] - lngs[i - 1]) * f
            val b = if (seg > 0.5) bearing(lats[i - 1], lngs[i - 1], lats[i], lngs[i]) else null
            return Triple(lat, lng, b)
        }
    }

    fun distM(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat); val dLng = Math.toRadians(bLng - aLng)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * (sin(dLng / 2) * sin(dLng / 2))
        return r * 2 * asin(sqrt(h))
    }

    fun bearing(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Float {
        val p1 = Math.toRadians(aLat); val p2 = Math.toRadians(bLat); val dl = Math.toRadians(bLng - aLng)
        val y = sin(dl) * cos(p2); val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 yields -180..180. Adding 360 and taking the remainder maps it to 0..360 clockwise
        // from north, so -90 becomes 270.
        return (((Math.toDegrees(atan2(y, x)) + 360) % 360)).toFloat()
    }

    /** Geometría por carretera entre dos puntos. null si la distancia en línea recta está fuera
     *  de 25 m..10 km o OSRM no da una ruta válida. Primero intenta ajustar cada extremo al
     *  viario con radio de 40 m y rumbos; si falla, prueba sin esas restricciones. */
    suspend fun track(
        fromLat: Double, fromLng: Double, toLat: Double, toLng: Double,
        b1: Float?, b2: Float?,
    ): Track? = withContext(Dispatchers.IO) {
        val d = distM(fromLat, fromLng, toLat, toLng)
        if (d < 25 || d > 10_000) return@withContext null
        // OSRM takes coordinates as longitude,latitude.
        val base = "$OSRM$fromLng,$fromLat;$toLng,$toLat?overview=full&geometries=geojson"
        // Si ambos rumbos son null queda solo ";" y no se envía el parámetro bearings.
        val bear = listOf(b1, b2).joinToString(";") { b ->
            if (b == null) "" else "${((b + 360) % 360).roundToInt()},60"
        }
        val urls = listOf(
            base + "&radiuses=40;40" + (if (bear != ";") "&bearings=$bear" else ""),
            base,
        )
        for (u in urls) {
            val j = runCatching {
                val c = URL(u).openConnection() as HttpURLConnection
                // Any network or parse failure is caught by runCatching, and the loop moves on to
                // the next URL.
                c.connectTimeout = 3000; c.readTimeout = 3000
                c.setRequestProperty("User-Agent", "Cerca/1 (app.example)")
                try { JSONObject(c.inputStream.bufferedReader().readText()) } finally { c.disconnect() }
            }.getOrNull() ?: continue
            if (j.optString("code") != "Ok") continue
            val r = j.optJSONArray("routes")?.optJSONObject(0) ?: continue
            // A route longer than 2.2 times the straight distance plus 150 m counts as a detour.
            // At 1 km, anything above 2350 m is rejected and the next URL is tried.
            if (r.optDouble("distance") > d * 2.2 + 150) continue // rodeo excesivo: se descarta
            val coords = r.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
            // Añade los extremos exactos al principio y al final de la geometría.
            val n = coords.length(); val lats = DoubleArray(n + 2); val lngs = DoubleArray(n + 2)
            lats[0] = fromLat; lngs[0] = fromLng
            // GeoJSON points are [lng, lat], so index 0 is longitude.
            for (i in 0 until n) { val p = coords.getJSONArray(i); lngs[i + 1] = p.getDouble(0); lats[i + 1] = p.getDouble(1) }
            lats[n + 1] = toLat; lngs[n + 1] = toLng
            return@withContext Track(lats, lngs)
        }
        null
    }
}
