package com.pelrolin.cerca.assistant

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * RUTA CON GASOLINA: busca gasolineras a lo largo de un viaje en coche.
 *
 * Nominatim convierte el destino en un lugar, OSRM traza la ruta por carretera
 * y las estaciones del corredor se filtran por su distancia real a la línea.
 */
object RutaGasolina {

    class TripException(message: String) : Exception(message)

    private const val UA = "Cerca/2 (app.example/cerca; app familiar)"
    private const val SEARCH_KM = 5            // corredor de búsqueda a cada lado
    const val ON_ROUTE_KM = 1.0                // "está de camino" si el desvío es ≤1 km
    private const val MAX_DETOUR_KM = 5.0
    private const val MAX_SAMPLES = 40         // nº máx. de puntos de muestreo
    const val TRAMO_KM = 150.0                 // parada orientativa cada ~150 km
    private const val SAMPLE_KM = 22.0         // muestreo de la línea

    // ── Modelos ─────────────────────────────────────────────────────────
    data class Place(val name: String, val lat: Double, val lon: Double)

    data class Route(
        val points: List<Pair<Double, Double>>, // lat,lon
        val cumKm: DoubleArray,                 // km acumulado en cada punto
        val totalKm: Double,
        val minutes: Int,
    )

    data class TripStation(
        val station: GasolinaModule.Station,
        val kmAlong: Double,   // km desde el origen del punto de la ruta más cercano
        val detourKm: Double,  // distancia al tramo de ruta más cercano
    )

    data class FuelTrip(
        val fuelKey: String,
        val fuelLabel: String,
        val stations: List<TripStation>, // ordenadas por precio
    ) {
        /**
         * The first station is the cheapest only because plan sorts the list by price.
         */
        val cheapest: TripStation? get() = stations.firstOrNull()
        val cheapestOnRoute: TripStation? get() = stations.firstOrNull { it.detourKm <= ON_ROUTE_KM }

        /** Reparto en paradas orientativas cada [TRAMO_KM] km: la más barata posible y
         *  la más barata DE CAMINO (sin desviarse). */
        fun tramos(totalKm: Double): List<Tramo> {
            // There is always at least one tramo, even at 0 km. For example, 320 km gives 0–150,
            // 150–300 and 300–320.
            val n = max(1, kotlin.math.ceil(totalKm / TRAMO_KM).toInt())
            return (0 until n).map { i ->
                val from = i * TRAMO_KM
                val to = min(totalKm, (i + 1) * TRAMO_KM)
                val dentro = stations.filter {
                    // Tramos are half-open [from, to), except the last, which also takes to (+1
                    // km) so stations at the very end are counted.
                    it.kmAlong >= from && (it.kmAlong < to || (i == n - 1 && it.kmAlong <= to + 1))
                }
                Tramo(
                    fromKm = from, toKm = to,
                    cheapest = dentro.firstOrNull(),
                    cheapestOnRoute = dentro.firstOrNull { it.detourKm <= ON_ROUTE_KM },
                )
            }
        }
    }

    /** Parada orientativa dentro de un bloque de km de la ruta. */
    data class Tramo(
        val fromKm: Double,
        val toKm: Double,
        val cheapest: TripStation?,
        val cheapestOnRoute: TripStation?,
    )

    data class Trip(
        val from: Place,
        val to: Place,
        val route: Route,
        val date: String,
        val fuels: List<FuelTrip>,
    )

    // ── Red ─────────────────────────────────────────────────────────────
    private fun get(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 30_000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = c.responseCode
            // Any status outside 2xx is reported with its code.
            if (code !in 200..299) throw TripException("El servicio de mapas no responde ($code). Inténtalo en un rato.")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: TripException) {
            throw e
        } catch (e: Exception) {
            throw TripException("Sin conexión con el servicio de mapas. Mira si tienes datos.")
        } finally {
            // Runs on success and on every error.
            c.disconnect()
        }
    }

    /** Nominatim admite como mucho 1 petición/seg → espera de 1,1 s entre peticiones. */
    @Volatile private var lastNominatimMs = 0L
    private val nominatimLock = kotlinx.coroutines.sync.Mutex()

    // ── Geocodificación: destino libre → lugar ──────────────────────────
    suspend fun geocode(query: String): Place = withContext(Dispatchers.IO) {
        val q = query.trim()
        if (q.isEmpty()) throw TripException("Dime el destino del viaje. ¡Que estoy chocho!")
        // The lock serialises concurrent calls. The timestamp is taken inside it, so calls are
        // always at least 1.1 s apart.
        nominatimLock.withLock {
            val wait = 1100L - (System.currentTimeMillis() - lastNominatimMs)
            if (wait > 0) kotlinx.coroutines.delay(wait)
            lastNominatimMs = System.currentTimeMillis()
        }
        val url = "https://nominatim.openstreetmap.org/search?format=json&limit=1&countrycodes=es&q=" +
            URLEncoder.encode(q, "UTF-8")
        val arr = JSONArray(get(url))
        if (arr.length() == 0) throw TripException("No he encontrado «$q» en el mapa. Prueba con más nombre (ciudad, provincia…).")
        val o = arr.getJSONObject(0)
        // Only the first comma-separated part of display_name is kept as the name.
        Place(o.optString("display_name").substringBefore(","), o.getDouble("lat"), o.getDouble("lon"))
    }

    // ── Ruta por carretera ──────────────────────────────────────────────
    suspend fun route(from: Place, to: Place): Route = withContext(Dispatchers.IO) {
        val url = "https://router.project-osrm.org/route/v1/driving/" +
            "${from.lon},${from.lat};${to.lon},${to.lat}?overview=full&geometries=geojson"
        val root = JSONObject(get(url))
        // Any code other than "Ok" means there is no usable route.
        if (root.optString("code") != "Ok") throw TripException("No he podido trazar la ruta por carretera entre esos dos puntos.")
        val r = root.getJSONArray("routes").getJSONObject(0)
        val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
        val pts = ArrayList<Pair<Double, Double>>(coords.length())
        for (i in 0 until coords.length()) {
            val c = coords.getJSONArray(i)
            // Stored as lat,lon, the same order km() and project() read.
            pts.add(c.getDouble(1) to c.getDouble(0)) // GeoJSON = [lon,lat]
        }
        val cum = DoubleArray(pts.size)
        // cumKm[0] stays 0; every other entry adds the haversine length of the previous segment.
        for (i in 1 until pts.size) cum[i] = cum[i - 1] + km(pts[i - 1], pts[i])
        // Minutes are truncated, not rounded.
        Route(pts, cum, cum.last(), (r.getDouble("duration") / 60.0).toInt())
    }

    // ── Pipeline completo: geocode → route → gasolineras del corredor → reparto ─────────
    suspend fun plan(
        from: Place, destination: String, fuelKeys: List<String>,
        progress: (step: Int, steps: Int) -> Unit = { _, _ -> },
    ): Trip = coroutineScope {
        val to = geocode(destination)
        progress(1, 3)
        val route = route(from, to)
        progress(2, 3)

        // Puntos de muestreo a lo largo de la ruta (+ fin).
        val samples = samplePoints(route)

        // Gasolineras en el corredor de búsqueda alrededor de los puntos de muestreo: a point of the
        // road is at most half a spacing from a sample, so the corridor lies within SEARCH_KM + that.
        val fuelList = fuelKeys.filter { it in GasolinaModule.FUEL_KEYS }.ifEmpty { listOf("g95") }
        // Step 3 is reported only once done reaches total.
        val reach = SEARCH_KM + ceil(sampleSpacing(route) / 2).toInt()
        val base = GasolinaModule.distribuir(samples, reach, fuelList, { done, total ->
            progress(2 + if (done >= total) 1 else 0, 3)
        })
        val date = base.date

        val fuelTrips = fuelList.map { key ->
            val corridor = base.corridorFor(key)
            val stations = corridor.map { st ->
                val proj = project(route, st.lat, st.lon)
                TripStation(st, proj.first, proj.second)
            }.filter { it.detourKm <= MAX_DETOUR_KM }
                .sortedWith(compareBy({ it.station.price }, { it.detourKm }))
            FuelTrip(key, GasolinaModule.FUEL_LABELS[key] ?: key, stations)
        }

        progress(3, 3)
        Trip(from, to, route, date, fuelTrips)
    }

    // Spacing is at least 22 km but grows on long routes so that about 40 points are kept. For
    // example, 1000 km / 39 gives about 25.6 km, while 300 km stays at 22 km.
    private fun sampleSpacing(r: Route) = max(SAMPLE_KM, r.totalKm / (MAX_SAMPLES - 1))

    /** Muestrea la línea cada [SAMPLE_KM] km (techo [MAX_SAMPLES]) + fin. */
    private fun samplePoints(r: Route): List<Pair<Double, Double>> {
        val every = sampleSpacing(r)
        val out = ArrayList<Pair<Double, Double>>()
        out.add(r.points.first())
        var nextKm = every
        for (i in 1 until r.points.size) {
            if (r.cumKm[i] >= nextKm) { out.add(r.points[i]); nextKm += every }
        }
        // The end is added only if the stretch after the last threshold exceeds a third of the
        // spacing. For example, with spacing 22, last threshold 88 and total 100: 12 > 7.3, so the
        // end is added.
        if (r.totalKm - (nextKm - every) > every / 3) out.add(r.points.last())
        return out
    }

    // ── Proyección al segmento más cercano (coordenadas locales en km) ──
    private fun project(r: Route, lat: Double, lon: Double): Pair<Double, Double> {
        // Flat local approximation in km around the station. Degrees of longitude shrink with
        // cos(lat), so at 40° kx is about 85.3 km per degree against 110.57 for latitude.
        val kx = 111.32 * cos(Math.toRadians(lat))
        val ky = 110.57
        var best = Double.MAX_VALUE
        var bestAlong = 0.0
        for (i in 1 until r.points.size) {
            val ax = (r.points[i - 1].second - lon) * kx
            val ay = (r.points[i - 1].first - lat) * ky
            val bx = (r.points[i].second - lon) * kx
            val by = (r.points[i].first - lat) * ky
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // Clamping t to [0,1] keeps the nearest point inside the segment. A zero-length
            // segment falls back to its start point, so there is no division by zero.
            val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
            val px = ax + t * dx; val py = ay + t * dy
            val dist = sqrt(px * px + py * py)
            if (dist < best) {
                best = dist
                // kmAlong interpolates the cumulative km by t, so it never exceeds totalKm.
                bestAlong = r.cumKm[i - 1] + (r.cumKm[i] - r.cumKm[i - 1]) * t
            }
        }
        return bestAlong to best
    }

    // Distancia haversine en km entre dos puntos (lat,lon).
    private fun km(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = 6371.0
        val dLat = Math.toRadians(b.first - a.first)
        val dLon = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) *
            sin(dLon / 2).let { it * it }
        // Clamping prevents rounding from pushing h above 1, where asin would return NaN.
        return 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }
}
