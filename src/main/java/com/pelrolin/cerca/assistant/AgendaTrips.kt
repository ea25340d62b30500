package com.pelrolin.cerca.assistant

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract.Instances
import androidx.core.content.ContextCompat
import com.pelrolin.cerca.db.ParkingDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lee el calendario del móvil y, si una cita tiene un sitio reconocible (un lugar guardado,
 * unas coordenadas o una dirección), calcula el viaje en coche y cuándo salir.
 */
object AgendaTrips {

    /** Minutos que una cita ya empezada sigue contando */
    private const val STARTED_GRACE_MIN = 45

    /** Margen fijo (min) que se suma al trayecto para calcular la salida */
    private const val MARGIN_MIN = 10

    private const val PREFS = "cerca_agenda_trips"
    private const val UA = "Cerca/2 (cerca.example; agenda)"
    private val COORDS = Regex("""(-?\d{1,2}\.\d{4,})\s*,\s*(-?\d{1,3}\.\d{4,})""")

    /** Línea de texto con pinta de dirección postal */
    private val PARECE_DIRECCION = Regex("""(?i)\b(c/|calle|avda\.?|avenida|plaza|pza\.?|paseo|camino|carretera|ctra\.?|urbanizaci[oó]n|pol[ií]gono|ronda|traves[ií]a)\b""")

    /** Un evento con su destino resuelto */
    data class Trip(
        val key: String,          // título + inicio
        val title: String,
        val startMs: Long,
        val place: String,
        val lat: Double,
        val lng: Double,
        val source: String,       // "título" | "lugar" | "descripción" | "dirección"
        var driveMin: Int? = null,
        val allDay: Boolean = false
    ) {
        /** Hora de salir: trayecto × 1,15 más el margen; null en citas de todo el día o sin trayecto */
        val leaveAtMs: Long?
            get() {
                // All-day events have no real start hour, so there is no departure time to give.
                if (allDay) return null
                val d = driveMin ?: return null
                // The trip is scaled by 1.15, the margin is added, and toLong() drops the
                // fraction. For 20 min: 20 × 1.15 + 10 = 33, so leave 1,980,000 ms before the
                // start. For 17 min: 19.55 + 10 = 29.55, which truncates to 29.
                return startMs - (d * 1.15 + MARGIN_MIN).toLong() * 60_000
            }
    }

    /** Cita con su viaje, si lo hay, para mostrar en la app */
    data class Cita(
        val title: String,
        val startMs: Long,
        val location: String?,
        val trip: Trip?,
        val allDay: Boolean = false
    )

    /** Permiso de lectura del calendario concedido */
    fun canRead(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Viajes de las citas de las próximas [hours] h, ya resueltos a coordenadas. Con el
     * origen, cada viaje lleva sus minutos en coche.
     */
    suspend fun upcoming(ctx: Context, hours: Int = 12,
                         fromLat: Double? = null, fromLng: Double? = null): List<Trip> =
        citas(ctx, hours, fromLat, fromLng).mapNotNull { it.trip }

    /**
     * Citas próximas (desde las empezadas hace menos de 45 min hasta dentro de [hours] h)
     * con su viaje si lo hay. Las de todo el día sin sitio no se devuelven.
     */
    suspend fun citas(ctx: Context, hours: Int = 12,
                      fromLat: Double? = null, fromLng: Double? = null): List<Cita> {
        // Without permission the calendar is never queried.
        if (!canRead(ctx)) return emptyList()
        val now = System.currentTimeMillis()
        // If the database read fails, the result is an empty list, so destinations can come only
        // from coordinates or geocoding.
        val lugares = runCatching { ParkingDatabase.get(ctx).placeDao().all() }.getOrDefault(emptyList())
            .map { Triple(it.name, it.lat, it.lng) }
        // The window starts 45 minutes back so recently started events still count. query() drops
        // timed events that began before that point but always keeps all-day ones.
        val filtrados = query(ctx, now - STARTED_GRACE_MIN * 60_000L, now + hours * 3_600_000L)
            // las que ya han terminado no cuentan
            .filter { it.endMs == null || it.endMs > now }
        return filtrados.map {
                val trip = resolve(ctx, it, lugares)
                    ?.let { t -> if (it.allDay) t.copy(allDay = true) else t }
                Cita(it.title, it.startMs, it.location, trip, it.allDay)
            }
            .filter { !(it.allDay && it.trip == null) }
            .sortedBy { if (it.allDay) 1 else 0 } // las de todo el día, al final
            .onEach { c ->
                val t = c.trip
                // Drive minutes are filled in after filtering and sorting, one OSRM call per trip.
                // The Trip is mutated in place, so upcoming() receives the same objects with
                // driveMin already set.
                if (t != null && fromLat != null && fromLng != null)
                    t.driveMin = driveMinutes(fromLat, fromLng, t.lat, t.lng)
            }
    }

    /** ¿Hay hoy un evento de todo el día en un calendario de festivos? Sin permiso, false. */
    fun esFestivoHoy(ctx: Context): Boolean {
        if (!canRead(ctx)) return false
        val ahora = java.util.Calendar.getInstance()
        // The 2 ms window around local noon matches only instances that cover midday today.
        ahora.set(java.util.Calendar.HOUR_OF_DAY, 12)
        ahora.set(java.util.Calendar.MINUTE, 0)
        val uri = android.provider.CalendarContract.Instances.CONTENT_URI
            .buildUpon().also {
                android.content.ContentUris.appendId(it, ahora.timeInMillis - 1)
                android.content.ContentUris.appendId(it, ahora.timeInMillis + 1)
            }.build()
        return runCatching {
            ctx.contentResolver.query(uri,
                arrayOf(android.provider.CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                    android.provider.CalendarContract.Instances.ALL_DAY),
                null, null, null)?.use { c ->
                var festivo = false
                // los calendarios de festivos se reconocen por su nombre
                while (c.moveToNext())
                    // Column 1 is ALL_DAY. Only all-day instances are checked against the calendar
                    // name.
                    if (c.getInt(1) == 1) {
                        // Folding lets "Festivos" or "Holidays" match regardless of case or
                        // accents.
                        val n = fold(c.getString(0).orEmpty())
                        if ("festiv" in n || "holiday" in n) { festivo = true; break }
                    }
                festivo
            } ?: false
        }.getOrDefault(false)
    }

    /**
     * Diagnóstico de las citas de hoy: una línea por evento con lo que se hace con él,
     * más el estado de la sincronización y la lista de calendarios.
     */
    suspend fun porQueHoy(ctx: Context, hours: Int,
                          fromLat: Double?, fromLng: Double?): List<String> {
        if (!canRead(ctx)) return listOf("Cerca no tiene permiso para leer tu agenda")
        val now = System.currentTimeMillis()
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = now; set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }
        val lugares = runCatching { ParkingDatabase.get(ctx).placeDao().all() }.getOrDefault(emptyList())
            .map { Triple(it.name, it.lat, it.lng) }
        val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale("es", "ES"))
        // The window runs from local midnight today to 24 h later.
        val hoy = leer(ctx, cal.timeInMillis, cal.timeInMillis + 86_400_000L)
        val out = ArrayList<String>()
        for (ev in hoy) {
            val ti = ev.title.ifBlank { "Sin título" }
            val hora = if (ev.allDay) "" else " a las ${fmt.format(java.util.Date(ev.startMs))}"
            // de qué calendario viene
            val cal2 = ev.calName?.let { " (${it})" } ?: ""
            val cabecera = "«${ti}»$hora$cal2"
            val llega = " [ubicación: ${ev.location?.let { "«$it»" } ?: "vacía"}" +
                (ev.description?.let { "; descripción: «${it.replace('\n', ' ').take(60)}»" } ?: "") + "]"
            val t = resolve(ctx, ev, lugares)
            // un destino sacado de una dirección se nombra distinto que un lugar guardado
            val donde = t?.let { (if (it.source == "dirección" || it.source == "descripción") "la dirección «" else "tu lugar «") +
                it.place + "»" }
            // Branch order matters. All-day events are settled first, so they are never reported
            // as ended or out of range. This follows the filters in citas().
            val estado = when {
                ev.allDay && t == null -> "es de todo el día y no sé dónde es: no la cuento"
                ev.allDay -> "es de todo el día; como tiene sitio, la cuento para hoy: $donde"
                ev.endMs != null && ev.endMs <= now -> "ya ha terminado"
                ev.startMs < now - STARTED_GRACE_MIN * 60_000L -> "empezó hace más de ${STARTED_GRACE_MIN} min"
                // donde is null when no destination was found, and then nothing is appended.
                ev.startMs > now + hours * 3_600_000L -> "falta más de ${hours} h: la cuento cuando falten ${hours} h${donde?.let { " ($it)" } ?: ""}"
                t == null && ev.location == null -> "no sé dónde es"
                t == null -> "no encuentro «${ev.location}» en el mapa"
                else -> {
                    // This is one network call per event; null when there is no origin or the
                    // route fails.
                    val min = if (fromLat != null && fromLng != null) driveMinutes(fromLat, fromLng, t.lat, t.lng) else null
                    // a 3 min o menos se da por hecho que ya estás allí
                    if (min != null && min <= 3) "$donde, pero dice que ya estás allí (${min} min)"
                    else "la cuento: $donde${min?.let { " · $it min" } ?: ""}"
                }
            }
            out += "$cabecera: $estado$llega"
        }
        // This line is added only when the day has no events, before the sync and calendar lines
        // are added.
        if (out.isEmpty()) out += "Hoy no veo nada en tu agenda"
        // sin sincronización automática la agenda no recibe cambios de otros dispositivos
        val auto = runCatching { ContentResolver.getMasterSyncAutomatically() }.getOrDefault(true)
        if (!auto) out.add(0, "OJO: la sincronización automática del móvil está apagada, así que tu agenda no recibe los cambios que hagas en otros sitios. Actívala en Ajustes › Cuentas y sincronización")
        // calendarios que ve el móvil, con su cuenta
        val cals = ArrayList<String>()
        runCatching {
            ctx.contentResolver.query(android.provider.CalendarContract.Calendars.CONTENT_URI,
                arrayOf(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                   android.provider.CalendarContract.Calendars.ACCOUNT_NAME,
                   android.provider.CalendarContract.Calendars.VISIBLE), null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // la cuenta al lado solo si no repite el nombre
                    val calName = c.getString(0)?.trim().orEmpty()
                    val accName = c.getString(1)?.trim().orEmpty()
                    cals += (if (accName.isNotBlank() && accName != calName) "$calName ($accName)" else calName) +
                        (if (c.getInt(2) == 0) " (oculto)" else "")
                }
            }
        }
        // The count pluralises "calendario" for anything but exactly 1.
        out.add(if (cals.isEmpty()) "No veo ningún calendario en el móvil: tu app de agenda no comparte sus citas con Android"
                else "Leo ${cals.size} calendario${if (cals.size != 1) "s" else ""}: ${cals.joinToString(", ")}")
        return out
    }

    /** Una instancia de evento leída del calendario */
    private data class Ev(val title: String, val startMs: Long, val location: String?,
                          val endMs: Long? = null, val allDay: Boolean = false,
                          val description: String? = null,
                          // nombre del calendario
                          val calName: String? = null)

    /** Instancias del calendario entre fromMs y toMs, ordenadas por inicio. Si una no trae
     *  ubicación, se completa con la del evento base. */
    private fun leer(ctx: Context, fromMs: Long, toMs: Long): List<Ev> {
        val uri = Instances.CONTENT_URI.buildUpon()
            .also { android.content.ContentUris.appendId(it, fromMs); android.content.ContentUris.appendId(it, toMs) }
            .build()
        val out = ArrayList<Ev>()
        runCatching {
            ctx.contentResolver.query(uri,
                arrayOf(Instances.TITLE, Instances.BEGIN, Instances.ALL_DAY, Instances.EVENT_LOCATION,
                    Instances.END, Instances.EVENT_ID, Instances.DESCRIPTION,
                    Instances.CALENDAR_DISPLAY_NAME),
                null, null, "${Instances.BEGIN} ASC")?.use { c ->
                while (c.moveToNext()) {
                    var loc = c.getString(3)?.trim()?.takeIf { it.isNotBlank() }
                    var desc = c.getString(6)?.trim()?.takeIf { it.isNotBlank() }
                    // Only when the instance has no location is the base event queried. Its
                    // description is used only if the instance had none.
                    if (loc == null && !c.isNull(5)) {
                        val ev = eventoCompleto(ctx, c.getLong(5))
                        if (ev != null) {
                            loc = ev.first
                            if (desc == null) desc = ev.second
                        }
                    }
                    // Column indices follow the projection: 0 title, 1 begin, 2 all-day, 4 end, 7
                    // calendar name.
                    out += Ev(c.getString(0)?.trim().orEmpty(), c.getLong(1), loc,
                        if (c.isNull(4)) null else c.getLong(4),
                        c.getInt(2) == 1, // ALL_DAY
                        desc, c.getString(7)?.trim()?.takeIf { it.isNotBlank() })
                }
            }
        }
        return out
    }

    /** Ubicación y descripción del evento base: cualquiera de las dos puede faltar. */
    private fun eventoCompleto(ctx: Context, eventId: Long): Pair<String?, String?>? = runCatching {
        ctx.contentResolver.query(
            ContentUris.withAppendedId(android.provider.CalendarContract.Events.CONTENT_URI, eventId),
            arrayOf(android.provider.CalendarContract.Events.EVENT_LOCATION,
                android.provider.CalendarContract.Events.DESCRIPTION), null, null, null
        )?.use { c ->
            if (c.moveToFirst()) Pair(c.getString(0)?.trim()?.takeIf { it.isNotBlank() },
                c.getString(1)?.trim()?.takeIf { it.isNotBlank() })
            else null
        }
    }.getOrNull()

    /** Como leer(), sin las citas con hora que empezaron antes de fromMs; las de todo el
     *  día se quedan siempre. */
    private fun query(ctx: Context, fromMs: Long, toMs: Long): List<Ev> =
        leer(ctx, fromMs, toMs)
            .filter { it.allDay || it.startMs >= fromMs }

    /** Busca el destino de la cita: un lugar guardado que se mencione, unas coordenadas
     *  escritas, la ubicación geocodificada o una línea de la descripción con pinta de
     *  dirección. Null si no hay ninguno. */
    private fun resolve(
        ctx: Context, ev: Ev, sitios: List<Triple<String, Double, Double>>
    ): Trip? {
        // Two events with the same title and start share this key, and so share the notified flag.
        val key = "${ev.title}|${ev.startMs}"
        // 1) un lugar guardado mencionado como palabra completa; los nombres más largos primero
        for ((text, src) in listOf(ev.location to "lugar", ev.title to "título", ev.description to "título")) {
            if (text == null) continue
            val t = fold(text)
            // Names under 3 characters are ignored. Longer names are tried first, so "Casa Playa"
            // wins over "Casa". Both sides are folded before matching on word boundaries.
            val p = sitios.filter { it.first.length >= 3 }
                .sortedByDescending { it.first.length }
                .firstOrNull { Regex("(^|\\W)" + Regex.escape(fold(it.first)) + "(\\W|$)").containsMatchIn(t) }
            // Sources are tried in order: location, then title, then description. The first match
            // returns.
            if (p != null)
                return Trip(key, ev.title.ifBlank { p.first }, ev.startMs, p.first, p.second, p.third, src)
        }
        // 2) coordenadas escritas en la ubicación o en la descripción
        for (text in listOfNotNull(ev.location, ev.description)) {
            // COORDS needs at least four decimals in each number, for example "40.4168, -3.7038".
            val m = COORDS.find(text) ?: continue
            val lat = m.groupValues[1].toDouble(); val lng = m.groupValues[2].toDouble()
            // A pair outside the box is skipped. The next text is tried, and then geocoding.
            if (lat !in 27.0..44.5 || lng !in -19.0..5.0) continue // basura fuera de España
            return Trip(key, ev.title.ifBlank { "Destino" }, ev.startMs,
                ev.location ?: "el punto de la descripción", lat, lng, "dirección")
        }
        // 3) la ubicación como dirección
        ev.location?.let { direccion ->
            geocode(ctx, direccion)?.let { (lat, lng) ->
                return Trip(key, ev.title.ifBlank { direccion }, ev.startMs, direccion, lat, lng, "dirección")
            }
        }
        // 4) sin ubicación: la primera línea de la descripción que parezca una dirección
        if (ev.location == null) ev.description?.lines()?.map { it.trim() }
            ?.firstOrNull { it.length in 6..120 && PARECE_DIRECCION.containsMatchIn(it) }
            ?.let { direccion ->
                geocode(ctx, direccion)?.let { (lat, lng) ->
                    return Trip(key, ev.title.ifBlank { direccion }, ev.startMs, direccion, lat, lng, "descripción")
                }
            }
        return null
    }

    /** minúsculas sin acentos */
    fun fold(s: String): String =
        java.text.Normalizer.normalize(s.lowercase(Locale("es", "ES")), java.text.Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")

    /** Dirección → coordenadas (null si no la encuentra). Los resultados, también los vacíos,
     *  quedan en caché; un error de red no se guarda. */
    fun geocode(ctx: Context, address: String): Pair<Double, Double>? {
        val prefs = ctx.getSharedPreferences(PREFS, 0)
        // The address is folded, so case and accent variants share one cache entry.
        val ck = "geo2:${fold(address)}"
        prefs.getString(ck, null)?.let { v ->
            if (v == "none") return null
            // Values are stored as "lat,lng" via Double.toString, which always uses a dot decimal.
            val p = v.split(","); return p[0].toDouble() to p[1].toDouble()
        }
        // A network or parse error leaves through getOrElse before the cache write, so it is
        // retried on the next call. This also covers a Photon feature without geometry, since
        // getJSONObject throws.
        val r = runCatching {
            // Nominatim primero, Photon de respaldo
            val n = runCatching { geocodeNominatim(address) }
            n.getOrNull() ?: geocodePhoton(address) ?: n.exceptionOrNull()?.let { throw it } ?: run {
            // último intento: el primer tramo, sin el prefijo de tipo (hospital, clínica…)
            val primero = address.split(" - ", " – ", ",").first().trim().replace(
                Regex("""(?i)^(hospital|cl[ií]nica|centro m[eé]dico|centro)\s+"""), "")
            // The address is cut at the first " - ", " – " or comma and the type prefix is
            // removed, so "Hospital La Paz - Urgencias" becomes "La Paz". This runs only if the
            // text changed and at least 4 characters remain.
            if (primero.length >= 4 && primero != address) geocodeNominatim(primero) else null
        } }.getOrElse { return null }
        // apply() writes asynchronously. An empty result is stored as "none".
        prefs.edit().putString(ck, r?.let { "${it.first},${it.second}" } ?: "none").apply()
        return r
    }

    /** GET con timeouts y User-Agent propio */
    private fun httpGet(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 8 s to connect, 10 s to read.
            connectTimeout = 8000; readTimeout = 10000
            setRequestProperty("User-Agent", UA)
        }
        return try {
            c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** Nominatim (OpenStreetMap), solo España. Null si no hay resultado. */
    private fun geocodeNominatim(address: String): Pair<Double, Double>? {
        val body = httpGet("https://nominatim.openstreetmap.org/search?format=json&limit=1"
            + "&countrycodes=es&q=" + URLEncoder.encode(address, "UTF-8"))
        // An empty result array gives null from optJSONObject(0), which means not found.
        val hit = JSONArray(body).optJSONObject(0) ?: return null
        return hit.getString("lat").toDouble() to hit.getString("lon").toDouble()
    }

    /** Photon (Komoot), limitado a la caja de España. */
    private fun geocodePhoton(address: String): Pair<Double, Double>? {
        val body = httpGet("https://photon.komoot.io/api/?limit=1"
            + "&bbox=-18.5,27.5,4.5,44.0&q=" + URLEncoder.encode(address, "UTF-8"))
        val coords = JSONObject(body).optJSONArray("features")
            ?.optJSONObject(0)?.getJSONObject("geometry")
            ?.getJSONArray("coordinates") ?: return null
        // GeoJSON: [lng, lat]
        return coords.getDouble(1) to coords.getDouble(0)
    }

    /**
     * Minutos en coche según el servidor público de OSRM (al menos 1); null si falla.
     */
    fun driveMinutes(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Int? =
        runCatching {
            // OSRM takes lng,lat order. Locale.US forces a dot decimal whatever the device locale.
            val url = "https://router.project-osrm.org/route/v1/driving/" +
                "%.6f,%.6f;%.6f,%.6f?overview=false".format(Locale.US, fromLng, fromLat, toLng, toLat)
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 10000
                setRequestProperty("User-Agent", UA)
            }
            // Duration is in seconds. It is divided by 60, rounded and kept at least 1: 89 s gives
            // 1, 20 s gives 0, which becomes 1, and 150 s gives 3.
            val body = try {
                c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally { c.disconnect() }
            (JSONObject(body).getJSONArray("routes").getJSONObject(0)
                .getDouble("duration") / 60).roundToInt().coerceAtLeast(1)
        }.getOrNull()

    /** ¿Ya se avisó de este evento (para no repetir)? */
    fun wasNotified(ctx: Context, key: String): Boolean =
        ctx.getSharedPreferences(PREFS, 0).getBoolean("sent:$key", false)
    fun markNotified(ctx: Context, key: String) =
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean("sent:$key", true).apply()
}
