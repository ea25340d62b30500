package com.pelrolin.cerca.assistant

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.pelrolin.cerca.ui.searchAllFuels
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Slash /gas y buscador de gasolineras: baja el listado de estaciones con sus
 * precios (servicio REST de precios de carburantes del Ministerio, [sourceUrl])
 * y busca aquí por distancia, radio, combustible, orden y cantidad.
 */
object GasolinaModule : SlashCommandModule {
    override val trigger = "gas"
    override val icon = "⛽"
    override val summary = "Gasolineras más baratas cerca"
    override val usage = "/gas <gasolina 95|diésel|glp> [max=1.55]"

    /** Origen de los precios; una ejecución de prueba lo apunta a su servidor local. */
    @Volatile
    var sourceUrl: String = System.getProperty("cerca.fuel")
        ?: "https://sedeaplicaciones.minetur.gob.es/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres/"

    data class Station(
        val rotulo: String,
        val price: Double,
        val distKm: Double,
        val address: String,
        val city: String,
        val schedule: String,
        val lat: Double,
        val lon: Double,
    )

    data class SearchResult(
        val stations: List<Station>,
        val fuelKey: String,
        val fuelLabel: String,
        val radioKm: Int,
        val date: String,
        val centerLat: Double,
        val centerLon: Double,
    )

    /** [cheapest]: la más barata en 10 km; [near]: la más barata a [NEAR_KM] o menos (o la más cercana). */
    data class BestTwo(val result: SearchResult, val near: Station, val cheapest: Station)

    /** Estaciones del corredor de un viaje, por combustible. */
    class Corridor(val date: String, private val byKey: Map<String, List<Station>>) {
        fun corridorFor(key: String): List<Station> = byKey[key].orEmpty()
    }

    /** Etiqueta → clave, en el orden de los selectores; la primera es la neutra. */
    val LABEL_TO_KEY: Map<String, String> = linkedMapOf("Gasolina 95" to "g95", "Diésel" to "diesel", "GLP" to "glp")
    val FUEL_LABELS: Map<String, String> = LABEL_TO_KEY.entries.associate { (l, k) -> k to l }
    val FUEL_KEYS: Collection<String> = FUEL_LABELS.keys
    private val PRICE_FIELD = mapOf(
        "g95" to "Precio Gasolina 95 E5",
        "diesel" to "Precio Gasoleo A",
        "glp" to "Precio Gases licuados del petróleo",
    )
    val LIMIT_OPTIONS: List<Int> = listOf(5, 10, 20, 50)
    private const val PREFS = "cerca_gasolina"
    private const val NEAR_KM = 3.0
    private const val CACHE_MS = 30 * 60_000L
    private val ES = Locale("es", "ES")

    fun prefLimit(ctx: Context): Int =
        prefs(ctx).getInt("limit", 10).takeIf { it in LIMIT_OPTIONS } ?: 10

    fun prefOrder(ctx: Context): String = if (prefs(ctx).getString("order", "asc") == "desc") "desc" else "asc"

    fun savePrefs(ctx: Context, limit: Int, order: String) {
        prefs(ctx).edit().putInt("limit", limit).putString("order", order).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Última ubicación conocida; sin permiso o sin dato, el centro de Madrid. Nunca lanza. */
    @SuppressLint("MissingPermission")
    suspend fun fetchLocation(ctx: Context): Pair<Double, Double> {
        val madrid = 40.4168 to -3.7038
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return madrid
        val loc = try {
            withTimeoutOrNull(5000) {
                suspendCancellableCoroutine<android.location.Location?> { cont ->
                    LocationServices.getFusedLocationProviderClient(ctx).lastLocation
                        .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                }
            }
        } catch (_: Exception) { null }
        return loc?.let { it.latitude to it.longitude } ?: madrid
    }

    /** Combustibles de los coches del usuario, sin repetir y en el orden de los coches. */
    fun fuelKeysForCars(ctx: Context): List<String> = TripCarAssigner.allCars(ctx).flatMap { c ->
        when (val f = c.vehicle.fuelType) {
            CocheStore.FuelType.ELECTRICO -> emptyList()
            CocheStore.FuelType.BIFUEL_GAS_GLP -> listOf("glp", "g95")
            else -> listOf(RefuelSaver.fuelKey(f))
        }
    }.distinct()

    fun navigationUri(lat: Double, lon: Double): String = "cerca://navigate?lat=$lat&lon=$lon"

    // ── Búsqueda ─────────────────────────────────────────────────────────

    /** Estaciones con precio de [fuel] a [radioKm] o menos, por precio ("asc"/"desc") y cortadas a [limit]. Bloquea; lanza si falla la red. */
    fun search(lat: Double, lon: Double, radioKm: Int, fuel: String, limit: Int, order: String = "asc"): SearchResult {
        val feed = feed()
        val found = feed.stations.mapNotNull { it.at(lat, lon, fuel) }.filter { it.distKm <= radioKm }
        val byPrice = compareBy<Station>({ it.price }, { it.distKm })
        val sorted = if (order == "desc") found.sortedWith(compareByDescending<Station> { it.price }.thenBy { it.distKm })
            else found.sortedWith(byPrice)
        return SearchResult(sorted.take(limit), fuel, FUEL_LABELS[fuel] ?: fuel, radioKm, feed.date, lat, lon)
    }

    fun loadResult(lat: Double, lon: Double, km: Int, fuelKey: String, limit: Int, order: String): SearchResult =
        search(lat, lon, km, fuelKey, limit, order)

    /** La mejor estación (precio, luego distancia) a 10 km para cada combustible; null si no hay. */
    suspend fun findFuels(lat: Double, lon: Double, fuelKeys: List<String>): List<Pair<SearchResult, Station>?> =
        searchAllFuels(fuelKeys, lat, lon)

    fun bestTwo(lat: Double, lon: Double, fuelKey: String): BestTwo? {
        val r = search(lat, lon, 10, fuelKey, Int.MAX_VALUE)
        val cheapest = r.stations.firstOrNull() ?: return null
        val near = r.stations.firstOrNull { it.distKm <= NEAR_KM } ?: r.stations.minBy { it.distKm }
        return BestTwo(r, near, cheapest)
    }

    /** Estaciones a [searchKm] o menos de algún punto de [samples], por combustible. */
    suspend fun distribuir(
        samples: List<Pair<Double, Double>>, searchKm: Int, fuelKeys: List<String>,
        progress: (done: Int, total: Int) -> Unit,
    ): Corridor = withContext(Dispatchers.IO) {
        val feed = feed()
        val total = samples.size * fuelKeys.size
        var done = 0
        val byKey = fuelKeys.associateWith { key ->
            val seen = LinkedHashMap<Triple<String, Double, Double>, Station>()
            for ((la, lo) in samples) {
                feed.stations.mapNotNull { it.at(la, lo, key) }.filter { it.distKm <= searchKm }
                    .forEach { seen.putIfAbsent(Triple(it.rotulo, it.lat, it.lon), it) }
                progress(++done, total)
            }
            seen.values.toList()
        }
        Corridor(feed.date, byKey)
    }

    // ── Fuente de datos ─────────────────────────────────────────────────

    private class Raw(
        val rotulo: String, val address: String, val city: String, val schedule: String,
        val lat: Double, val lon: Double, val prices: Map<String, Double>,
    ) {
        /** La estación vista desde (lat, lon) para [key]; null si no vende ese combustible. */
        fun at(fromLat: Double, fromLon: Double, key: String): Station? {
            val p = prices[key]?.takeIf { it.isFinite() && it > 0 } ?: return null
            return Station(rotulo, p, km(fromLat, fromLon, lat, lon), address, city, schedule, lat, lon)
        }
    }

    private class Feed(val url: String, val atMs: Long, val date: String, val stations: List<Raw>)

    @Volatile
    private var cache: Feed? = null

    private fun feed(): Feed {
        val url = sourceUrl
        cache?.takeIf { it.url == url && System.currentTimeMillis() - it.atMs < CACHE_MS }?.let { return it }
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 60_000
        c.setRequestProperty("Accept", "application/json")
        try {
            if (c.responseCode !in 200..299) throw IOException("el servicio de precios respondió ${c.responseCode}")
            val o = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val arr = o.getJSONArray("ListaEESSPrecio")
            val list = (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                Raw(
                    s.optString("Rótulo").trim().ifBlank { "?" }, s.optString("Dirección").trim(),
                    s.optString("Municipio").trim(), s.optString("Horario").trim(),
                    num(s.optString("Latitud")), num(s.optString("Longitud (WGS84)")),
                    PRICE_FIELD.mapValues { (_, field) -> num(s.optString(field)) },
                )
            }
            return Feed(url, System.currentTimeMillis(), o.optString("Fecha"), list).also { cache = it }
        } finally { c.disconnect() }
    }

    /** "1,459" → 1.459; vacío o ilegible → NaN. */
    private fun num(s: String): Double = s.trim().replace(',', '.').toDoubleOrNull() ?: Double.NaN

    private fun km(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((la2 - la1) * r / 2).let { it * it } +
            cos(la1 * r) * cos(la2 * r) * sin((lo2 - lo1) * r / 2).let { it * it }
        return 2 * 6371.0 * asin(sqrt(h))
    }

    // ── Slash /gas ──────────────────────────────────────────────────────

    override suspend fun run(context: Context, circleId: String, args: String): CommandResult {
        val words = args.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val maxArg = words.firstOrNull { it.startsWith("max=", ignoreCase = true) }
        val fuelText = words.filter { it !== maxArg }.joinToString(" ")
        val key = fuelKey(fuelText)
        if (key == null && fuelText.isNotEmpty()) return CommandResult.Error(
            "No conozco el combustible «$fuelText». Prueba con: ${LABEL_TO_KEY.keys.joinToString(", ")}.")
        if (key == null) return CommandResult.Form(
            "Buscar gasolineras",
            listOf(
                FormField("fuel", "Combustible", kind = FormField.Kind.SELECT, options = LABEL_TO_KEY.keys.toList(),
                    default = LABEL_TO_KEY.keys.first()),
                FormField("max_price", "Precio máximo €/l (opcional)", hint = "1,55"),
            ),
            "/$trigger \${fuel}\${max_price_suffix}",
            "Buscar",
        )
        val max = maxArg?.substringAfter('=')?.let { num(it) }
        if (max != null && max.isNaN()) return CommandResult.Error("Precio máximo no válido: ${maxArg.substringAfter('=')}")
        val label = FUEL_LABELS[key] ?: key
        val (lat, lon) = fetchLocation(context)
        val r = try {
            withContext(Dispatchers.IO) { search(lat, lon, 10, key, 5) }
        } catch (e: Exception) {
            return CommandResult.Error("No pude consultar gasolineras: ${e.message ?: "error"}")
        }
        val list = r.stations.filter { max == null || it.price <= max }
        if (list.isEmpty()) return CommandResult.Text(
            "⛽ No hay gasolineras con $label en 10 km" + (max?.let { " por debajo de %.3f €/l".format(ES, it) } ?: "") + ".")
        val cards = list.map { s ->
            val lines = listOfNotNull(
                "%s · %.3f €/l".format(ES, s.rotulo, s.price),
                listOf(s.address, s.city).filter { it.isNotBlank() }.joinToString(", ").ifBlank { null },
                s.schedule.ifBlank { null },
                "🚗 a %.1f km · toca para ir".format(ES, s.distKm),
            )
            Card(lines.joinToString("\n"), null, navigationUri(s.lat, s.lon))
        }
        return CommandResult.Cards("⛽ $label: las más baratas en 10 km (precios del ${r.date})", cards)
    }

    /** Clave del combustible escrito como clave o etiqueta ("diesel", "Diésel", "gasolina 95"…). */
    private fun fuelKey(text: String): String? {
        val t = text.trim().lowercase(ES)
        if (t.isEmpty()) return null
        return FUEL_LABELS.entries.firstOrNull { (k, l) -> t == k || t == l.lowercase(ES) }?.key
            ?: when (t) { "diésel", "gasoil", "gasóleo" -> "diesel"; "gasolina", "95" -> "g95"; else -> null }
    }
}
