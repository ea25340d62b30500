package com.pelrolin.cerca.assistant

import android.content.Context
import android.content.SharedPreferences
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.family.VaultSync
import com.pelrolin.cerca.service.SosManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * ¿A dónde vas? — predicción de destino en local.
 *
 *   1. EVIDENCIA: eventos (de dónde saliste → a dónde llegaste, cuándo, peso),
 *      guardados como marcas al confirmar o rechazar una propuesta.
 *   2. SCORE: cada llegada suma puntos por cercanía de hora, de día y de
 *      origen, con media vida de 90 días. El orden del usuario multiplica
 *      los sitios conocidos; vetados e ignorados no se proponen.
 *
 * Reglas duras: al menos MIN_PUNTOS, a más de 500 m de donde estás; una
 * propuesta si la primera dobla a la segunda, si no hasta 3.
 */
object DestinoProbable {

    private const val PREFS = "cerca_destinos"
    private const val KEY_MARCAS = "marcas"
    private const val KEY_APRENDER = "aprender_viajes"
    private const val KEY_ORDEN = "orden"
    private const val KEY_VETADOS = "vetados"
    private const val KEY_ALIAS = "alias"
    private const val KEY_IGNORADOS = "ignorados"
    private const val KEY_NOMBRES = "nombres"
    private const val KEY_REGLAS = "reglas"
    private const val SEMIVIDA_DIAS = 90.0
    const val MIN_PUNTOS = 0.8
    private const val YA_ESTAS_M = 500.0
    private const val MISMO_SITIO_M = 150.0
    const val SIN_SITIO = "agenda_sin_sitio"

    /** Nombre del día para Calendar.DAY_OF_WEEK (1 = domingo). */
    private val DIAS = arrayOf("", "domingos", "lunes", "martes", "miércoles", "jueves", "viernes", "sábados")

    /** Un evento de llegada: origen, destino, cuándo y cuánto pesa. */
    data class Evento(
        val ms: Long, val fromLat: Double, val fromLng: Double,
        val toLat: Double, val toLng: Double, val peso: Double,
    )

    /** Sitio conocido; casa marca el hogar. */
    data class Sitio(
        val id: Long, val name: String, val lat: Double, val lng: Double,
        val radiusM: Double, val casa: Boolean,
    )

    /** @param fuente de dónde sale la propuesta ("viajes", "regla"…); al
     *  rechazar solo se aprenden las de "viajes" y "casa". */
    data class Propuesta(
        val name: String, val lat: Double, val lng: Double, val puntos: Double,
        val porque: String, val fuente: String, var driveMin: Int? = null,
        val sitioId: Long? = null,
    )

    /** Regla del usuario: despues = dónde estás, destino = lo que propone,
     *  dias/franja = cuándo vale.
     *  Token de despues: "*" (cualquier sitio) | "p:<id sitio exacto>" |
     *  "t:<icono>" (cualquier sitio con ese icono).
     *  Token de destino: "p:<id>" | "origen" (el punto de salida de tu viaje). */
    data class Regla(
        val despues: String, val destino: String,
        val dias: String = "todos", val franja: String = "todo",
    ) {
        fun aJson() = JSONObject()
            .put("despues", despues).put("destino", destino)
            .put("dias", dias).put("franja", franja)

        companion object {
            /** Formato viejo (d/a) se acepta al leer. */
            fun deJson(o: JSONObject) = Regla(
                o.optString("despues", o.optString("d")),
                o.optString("destino", o.optString("a")),
                o.optString("dias", "todos").ifBlank { "todos" },
                o.optString("franja", "todo").ifBlank { "todo" },
            )
        }
    }

    /** Preferencias del usuario: orden de sitios, vetados, alias (punto →
     *  sitio) y puntos sueltos ignorados. peso(id) multiplica la puntuación
     *  natural. */
    data class Ajustes(
        val orden: List<Long> = emptyList(),
        val vetados: Set<Long> = emptySet(),
        val alias: List<Triple<Double, Double, Long>> = emptyList(),
        val ignorados: List<Pair<Double, Double>> = emptyList(),
    ) {
        fun peso(id: Long?): Double {
            if (id == null || id !in orden) return 1.0
            val i = orden.indexOf(id)
            // Maps the user's order to a multiplier from 1.6 down to 1.0. With three ids, index 0
            // gives 1.6, index 1 gives 1.3 and index 2 gives 1.0. A lone id gets 1.6, and ids not
            // in the list stay at 1.0.
            return if (orden.size == 1) 1.6 else 1.6 - 0.6 * i / (orden.size - 1)
        }
    }

    /** Fila del resumen "A dónde suelo ir". */
    data class Fila(
        val placeId: Long?, val name: String, val lat: Double, val lng: Double,
        val llegadas: Int, val cuando: String, val icon: String? = null,
    )

    /** Cadena: tras [name] (placeId) vas a [destinos]; masDestinoId es el más repetido. */
    data class Cadena(
        val placeId: Long, val name: String, val veces: Int, val vuelvesAlOrigen: Int,
        val destinos: List<Pair<String, Int>>, val masDestinoId: Long?,
    )

    // ── matemáticas ───────────────────────────────────────────────────

    fun puntuar(
        now: Long, hereLat: Double, hereLng: Double, eventos: List<Evento>,
        sitios: List<Sitio>, tz: TimeZone = TimeZone.getDefault(), ajustes: Ajustes = Ajustes(),
    ): List<Propuesta> {
        class Grupo(val lat: Double, val lng: Double, val sitio: Sitio?) {
            var puntos = 0.0
            var llegadas = 0
            var mismoDiaHora = 0
            var desdeAqui = 0
        }

        /**
         * An alias is checked before geometry, so it overrides radius matching. An alias whose
         * site id is not in sitios falls through to the radius check.
         */
        fun grupoDe(grupos: MutableList<Grupo>, lat: Double, lng: Double): Grupo {
            // 1) alias explícito: el punto cuenta como ese sitio
            ajustes.alias.firstOrNull { metros(lat, lng, it.first, it.second) <= MISMO_SITIO_M }
                ?.let { sitios.firstOrNull { s -> s.id == it.third } }?.let { s ->
                    return grupos.firstOrNull { it.sitio?.id == s.id }
                        ?: Grupo(s.lat, s.lng, s).also { grupos.add(it) }
                }
            // 2) geometría contra sitios conocidos
            sitios.firstOrNull {
                // The match radius is at least 150 m plus a 50 m margin. A site with radius 80
                // matches within 200 m, and one with radius 300 within 350 m.
                metros(lat, lng, it.lat, it.lng) <= maxOf(it.radiusM.toDouble(), 150.0) + 50
            }?.let { s ->
                return grupos.firstOrNull { it.sitio?.id == s.id }
                    ?: Grupo(s.lat, s.lng, s).also { grupos.add(it) }
            }
            // 3) punto suelto: se agrupa con otro punto suelto cercano
            return grupos.firstOrNull {
                // A loose point joins the first loose group whose anchor, the first point that
                // created it, is within 150 m. The anchor never moves toward later points.
                it.sitio == null && metros(lat, lng, it.lat, it.lng) <= MISMO_SITIO_M
            } ?: Grupo(lat, lng, null).also { grupos.add(it) }
        }

        val ahora = Calendar.getInstance(tz).apply { timeInMillis = now }
        val diaHoy = ahora.get(Calendar.DAY_OF_WEEK)
        val minHoy = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)

        // acumular score por destino de cada evento
        val grupos = mutableListOf<Grupo>()
        val cal = Calendar.getInstance(tz)
        for (e in eventos) {
            cal.timeInMillis = e.ms
            val dia = cal.get(Calendar.DAY_OF_WEEK)
            val min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            // origen: solo suma si sales de un sitio razonablemente cerca
            val dOrigenM = metros(e.fromLat, e.fromLng, hereLat, hereLng)
            // An event whose origin is within 400 m of here counts in full. Within 2 km it counts
            // 0.4, and beyond that only 0.1.
            val fOrigen = when { dOrigenM <= 400.0 -> 1.0; dOrigenM <= 2000.0 -> 0.4; else -> 0.1 }
            // día: mismo día ×1, mismo tipo (sem/fds) ×0.5, resto ×0.2
            val fDia = when {
                dia == diaHoy -> 1.0
                // Saturday and Sunday form one type and the other five days the other. A Tuesday
                // event on a Friday gets 0.5.
                laborable(dia) == laborable(diaHoy) -> 0.5
                else -> 0.2
            }
            // hora: circular, 45 min de gracia, suelo 0.03
            val dif = abs(min - minHoy); val dMin = minOf(dif, 1440 - dif)
            val fHora = if (dMin <= 45) 1.0 else if (dMin <= 90) 0.5 else if (dMin <= 180) 0.15 else 0.03
            // antigüedad: media vida 90 días
            val fEdad = 0.5.pow((now - e.ms).coerceAtLeast(0L) / 86_400_000.0 / SEMIVIDA_DIAS)
            val g = grupoDe(grupos, e.toLat, e.toLng)
            // Rejections carry negative weight, so they subtract from the group. A confirmed trip
            // made today at this hour from here adds 3.0 × 1 × 1 × 1 × 1 = 3.0, against a
            // threshold of 0.8.
            g.puntos += e.peso * fOrigen * fDia * fHora * fEdad
            // Only positive events count as arrivals, so a rejection lowers the score without
            // inflating the reason counts.
            if (e.peso > 0) {
                g.llegadas++
                if (dia == diaHoy && dMin <= 60) g.mismoDiaHora++
                if (dOrigenM <= 400.0) g.desdeAqui++
            }
        }
        // orden del usuario pondera los destinos conocidos
        for (g in grupos) g.puntos *= ajustes.peso(g.sitio?.id)
        // filtros: superar umbral, no estar ya allí, no vetado, no ignorado
        val buenos = grupos
            .filter { metros(it.lat, it.lng, hereLat, hereLng) > YA_ESTAS_M && it.puntos >= MIN_PUNTOS }
            .filter { (it.sitio?.id ?: -1L) !in ajustes.vetados }
            .filter { g -> g.sitio != null ||
                ajustes.ignorados.none { metros(g.lat, g.lng, it.first, it.second) <= MISMO_SITIO_M } }
            .sortedByDescending { it.puntos }
        if (buenos.isEmpty()) return emptyList()
        /**
         * Gives a single proposal when the leader at least doubles the runner-up, for example 4.0
         * against 1.9. Otherwise it gives up to three, for example 4.0 against 2.5.
         */
        val n = if (buenos.size == 1 || buenos[0].puntos >= 2 * buenos[1].puntos) 1 else 3
        return buenos.take(n).map { g ->
            val porque = when {
                // diaHoy runs 1 to 7 and indexes DIAS directly. Slot 0 is never used.
                g.mismoDiaHora >= 2 -> "${g.mismoDiaHora} ${DIAS[diaHoy]} a esta hora"
                g.desdeAqui >= 2 -> "${g.desdeAqui} veces desde aquí"
                g.llegadas == 1 -> "Fuiste una vez"
                else -> "Has ido ${g.llegadas} veces"
            }
            // Loose points get an empty name here.
            Propuesta(g.sitio?.name ?: "", g.lat, g.lng, g.puntos, porque, if (g.sitio?.casa == true) "casa" else "viajes",
                sitioId = g.sitio?.id)
        }
    }

    private fun laborable(dia: Int) =
        dia != Calendar.SATURDAY && dia != Calendar.SUNDAY

    fun metros(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLng = Math.toRadians(bLng - aLng)
        val h = sin(dLat / 2).pow(2.0) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
            sin(dLng / 2).pow(2.0)
        // The clamp keeps rounding above 1 from making asin return NaN.
        return 2 * r * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    // ── preferencia ───────────────────────────────────────────────────

    fun aprender(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_APRENDER, false)
    fun setAprender(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_APRENDER, on).apply()

    // ── predicción ────────────────────────────────────────────────────

    /** Propuesta en vivo desde la última posición: primero las reglas, luego lo aprendido. */
    suspend fun proponer(ctx: Context, conAgenda: Boolean = true): List<Propuesta> = withContext(Dispatchers.IO) {
        // Without a last known location nothing is proposed.
        val here = SosManager.lastLocation(ctx) ?: return@withContext emptyList()
        val lugares = ParkingRepository.get(ctx).allPlaces()
        // A matching rule short-circuits learned scoring and yields exactly one proposal.
        porRegla(ctx, here.latitude, here.longitude, lugares)?.let { return@withContext listOf(it) }
        val sitios = lugares.map {
            Sitio(it.id, it.name, it.lat, it.lng, it.radiusM.toDouble(), it.icon == "home")
        }
        puntuar(System.currentTimeMillis(), here.latitude, here.longitude, marcas(ctx), sitios,
            ajustes = ajustes(ctx))
    }

    // ── ajustes ───────────────────────────────────────────────────────

    fun ajustes(ctx: Context): Ajustes {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or corrupt value reads as an empty array.
        fun arr(k: String) = runCatching { JSONArray(sp.getString(k, "[]")) }.getOrDefault(JSONArray())
        // optLong yields 0 for entries that are not numbers.
        val orden = arr(KEY_ORDEN).let { a -> (0 until a.length()).map { a.optLong(it) } }
        val vetados = arr(KEY_VETADOS).let { a -> (0 until a.length()).map { a.optLong(it) } }.toSet()
        val alias = arr(KEY_ALIAS).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            .map { Triple(it.optDouble("lat"), it.optDouble("lng"), it.optLong("id")) }
        val ign = arr(KEY_IGNORADOS).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            .map { it.optDouble("lat") to it.optDouble("lng") }
        return Ajustes(orden, vetados, alias, ign)
    }

    /** Lo que se sincroniza por el Vault: orden, vetados y reglas. */
    fun paraVault(ctx: Context): JSONObject {
        val aj = ajustes(ctx)
        return JSONObject()
            .put(KEY_ORDEN, JSONArray(aj.orden))
            .put("no_proponer", JSONArray(aj.vetados.sorted()))
            .put(KEY_REGLAS, JSONArray(reglas(ctx).map { it.aJson() }))
    }

    /**
     * Replaces orden, vetados and reglas wholesale; an absent array becomes empty. It does not
     * call cambiado, so applying incoming data requests no new sync.
     */
    fun desdeVault(ctx: Context, o: JSONObject) {
        fun ids(k: String) = o.optJSONArray(k)?.let { a ->
            JSONArray((0 until a.length()).map { a.optLong(it) })
        } ?: JSONArray()
        val reglas = o.optJSONArray(KEY_REGLAS)?.let { a ->
            JSONArray((0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { Regla.deJson(it).aJson() })
        } ?: JSONArray()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ORDEN, ids(KEY_ORDEN).toString())
            .putString(KEY_VETADOS, ids("no_proponer").toString())
            .putString(KEY_REGLAS, reglas.toString())
            .apply()
    }

    private fun cambiado(ctx: Context) {
        VaultSync.requestSync(ctx)
    }

    fun setOrden(ctx: Context, ids: List<Long>) {
        put(ctx, KEY_ORDEN, JSONArray(ids))
        cambiado(ctx)
    }

    fun setVetado(ctx: Context, id: Long, vetado: Boolean) {
        val v = ajustes(ctx).vetados.toMutableSet()
        if (vetado) v.add(id) else v.remove(id)
        put(ctx, KEY_VETADOS, JSONArray(v.toList()))
        cambiado(ctx)
    }

    /**
     * Aliases and ignored points are only appended locally. They call no sync and are not part of
     * paraVault.
     */
    fun addAlias(ctx: Context, lat: Double, lng: Double, placeId: Long) =
        append(ctx, KEY_ALIAS, JSONObject().put("lat", lat).put("lng", lng).put("id", placeId))

    fun ignorar(ctx: Context, lat: Double, lng: Double) =
        append(ctx, KEY_IGNORADOS, JSONObject().put("lat", lat).put("lng", lng))

    private fun put(ctx: Context, k: String, v: JSONArray) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(k, v.toString()).apply()
    }

    private fun append(ctx: Context, k: String, o: JSONObject) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // No deduplication: the same point can be appended repeatedly.
        val a = runCatching { JSONArray(sp.getString(k, "[]")) }.getOrDefault(JSONArray()).put(o)
        sp.edit().putString(k, a.toString()).apply()
    }

    /** Resumen "A dónde suelo ir": (sitios conocidos, puntos sueltos). */
    suspend fun resumen(ctx: Context): Pair<List<Fila>, List<Fila>> = withContext(Dispatchers.IO) {
        val lugares = ParkingRepository.get(ctx).allPlaces()
        val aj = ajustes(ctx)
        // Only confirmations count as visits in the summary.
        val llegadas = marcas(ctx).filter { it.peso > 0 }
        val conocidos = llegadas.mapNotNull { e -> sitioEn(e.toLat, e.toLng, lugares, aj) }
            .groupBy { it.id }.values
            .map { ps -> val p = ps.first(); Fila(p.id, p.name, p.lat, p.lng, ps.size, "", p.icon) }
            .sortedByDescending { it.llegadas }
        // puntos sueltos: se juntan los cercanos entre sí
        val sueltos = mutableListOf<Fila>()
        for (e in llegadas) {
            if (sitioEn(e.toLat, e.toLng, lugares, aj) != null) continue
            val i = sueltos.indexOfFirst { metros(it.lat, it.lng, e.toLat, e.toLng) <= MISMO_SITIO_M }
            if (i >= 0) sueltos[i] = sueltos[i].copy(llegadas = sueltos[i].llegadas + 1)
            else sueltos += Fila(null, "", e.toLat, e.toLng, 1, "")
        }
        conocidos to sueltos.sortedByDescending { it.llegadas }
            .map { it.copy(name = nombreDe(ctx, it.lat, it.lng)) }
    }

    // ── reglas ────────────────────────────────────────────────────────

    fun reglas(ctx: Context): List<Regla> {
        val a = runCatching {
            JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGLAS, "[]"))
        }.getOrDefault(JSONArray())
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { Regla.deJson(it) }
    }

    /** Añadir regla: borra la de mismo trayecto+día+franja (edición). */
    fun addRegla(ctx: Context, r: Regla) = setReglas(ctx,
        reglas(ctx).filterNot { it.despues == r.despues && it.dias == r.dias && it.franja == r.franja } + r)

    /**
     * List minus removes only the first rule equal to r.
     */
    fun borrarRegla(ctx: Context, r: Regla) =
        setReglas(ctx, reglas(ctx) - r)

    private fun setReglas(ctx: Context, rs: List<Regla>) {
        put(ctx, KEY_REGLAS, JSONArray(rs.map { it.aJson() }))
        cambiado(ctx)
    }

    /** El sitio en el que estás (alias manda; si no, el radio). */
    internal fun sitioEn(lat: Double, lng: Double, lugares: List<PlaceEntity>,
                         aj: Ajustes): PlaceEntity? {
        // An alias wins over the radius. An alias pointing to a place no longer listed falls back
        // to the radius.
        aj.alias.firstOrNull { metros(lat, lng, it.first, it.second) <= MISMO_SITIO_M }
            ?.let { a -> lugares.firstOrNull { it.id == a.third } }?.let { return it }
        return lugares.firstOrNull { metros(lat, lng, it.lat, it.lng) <= maxOf(it.radiusM.toDouble(), 150.0) + 50 }
    }

    /** Regla vigente para donde estás y cuándo. Con destino "origen" vuelves
     *  al punto de salida del último viaje que acabó aquí. */
    internal suspend fun porRegla(ctx: Context, hereLat: Double, hereLng: Double,
                                  lugares: List<PlaceEntity>): Propuesta? {
        val aj = ajustes(ctx)
        val aqui = sitioEn(hereLat, hereLng, lugares, aj)
        // Uses the default time zone and the current time.
        val c = Calendar.getInstance()
        elegirRegla(reglas(ctx), aqui?.id, aqui?.icon, c, AgendaTrips.esFestivoHoy(ctx))?.let { r ->
            val cuando = Cuando.texto(r.dias, r.franja).let { if (it.isBlank()) "" else ", $it" }
            val porque = "${if (r.despues == "*" || aqui == null) "Tu regla" else "Después de ${aqui.name}"}$cuando (tu regla)"
            if (r.destino == "origen") {
                val ida = ParkingRepository.get(ctx)
                    .vehicleTripEnds(System.currentTimeMillis() - 64_800_000L)
                    .lastOrNull { t ->
                        val a = t.toLat; val b = t.toLng
                        a != null && b != null && metros(a, b, hereLat, hereLng) <= YA_ESTAS_M
                    } ?: return null
                val oLat = ida.fromLat ?: return null
                val oLng = ida.fromLng ?: return null
                val lugar = sitioEn(oLat, oLng, lugares, aj)
                // 100,000 points puts rule proposals far above any learned score.
                return Propuesta(lugar?.name ?: "", lugar?.lat ?: oLat, lugar?.lng ?: oLng,
                    100_000.0, "$porque: vuelves a donde saliste", "regla", sitioId = lugar?.id)
            }
            // Any destino other than "origen" must be "p:<id>". Other tokens, or an id no longer
            // in lugares, produce no proposal.
            val id = r.destino.removePrefix("p:").toLongOrNull() ?: return null
            val destino = lugares.firstOrNull { it.id == id } ?: return null
            return Propuesta(destino.name, destino.lat, destino.lng, 100_000.0, porque,
                "regla", sitioId = destino.id)
        }
        return null
    }

    /** Qué regla gana ahora: sitio exacto > tipo de sitio > cualquiera, más
     *  la concreción de días y franja. En empate gana la primera. */
    fun elegirRegla(rs: List<Regla>, aquiId: Long?, aquiIcono: String?, c: Calendar,
                    festivo: Boolean): Regla? = rs.filter { r ->
        val d = r.despues
        val sitioOk = d == "*" || (aquiId != null && d == "p:$aquiId") ||
                      (aquiIcono != null && d == "t:$aquiIcono")
        sitioOk && Cuando.diaOk(r.dias, c, festivo) && Cuando.franjaOk(r.franja, c)
    }.maxByOrNull { r ->
        val especificidad = when {
            r.despues.startsWith("p:") -> 30
            r.despues.startsWith("t:") -> 20
            else -> 10
        }
        // Specificity is 30, 20 or 10 plus the concreteness of days and time slot. maxByOrNull
        // keeps the first rule on a tie.
        especificidad + Cuando.concrecion(r.dias, r.franja)
    }

    // ── cadenas ───────────────────────────────────────────────────────

    /** Tras cada sitio conocido, a dónde vas después y cuántas veces vuelves al origen. */
    suspend fun cadenas(ctx: Context): List<Cadena> = withContext(Dispatchers.IO) {
        val repo = ParkingRepository.get(ctx)
        val lugares = repo.allPlaces()
        val aj = ajustes(ctx)
        fun lugar(lat: Double?, lng: Double?) =
            if (lat == null || lng == null) null else sitioEn(lat, lng, lugares, aj)
        // cada tramo como (sitio de salida, sitio de llegada)
        val tramos = repo.vehicleTripEnds(0L).map { lugar(it.fromLat, it.fromLng) to lugar(it.toLat, it.toLng) }
        // Segments whose origin is not a known site are dropped.
        tramos.indices.filter { tramos[it].first != null }
            .groupBy { tramos[it].first!!.id }.values
            .map { idx ->
                val p = tramos[idx.first()].first!!
                // vuelves al origen: el tramo te lleva a donde saliste antes de llegar aquí
                val vuelves = idx.count { i ->
                    val antes = tramos.getOrNull(i - 1)?.first
                    // i - 1 is the previous trip in list order. For the first trip there is none,
                    // so it never counts as a return.
                    antes != null && tramos[i].second?.id == antes.id
                }
                // Unknown destinations are left out. The sort is stable, so ties keep first-seen
                // order, and masDestinoId takes the top group.
                val destinos = idx.mapNotNull { tramos[it].second }.groupBy { it.id }
                    .values.sortedByDescending { it.size }
                Cadena(p.id, p.name, idx.size, vuelves,
                    destinos.map { it.first().name to it.size }, destinos.firstOrNull()?.first()?.id)
            }
            .sortedByDescending { it.veces }
    }

    // ── marcas ────────────────────────────────────────────────────────

    suspend fun confirmar(ctx: Context, p: Propuesta) {
        marcar(ctx, listOf(p), 3.0)
    }

    suspend fun rechazar(ctx: Context, ps: List<Propuesta>) {
        // Rule proposals are never learned from a rejection.
        marcar(ctx, ps.filter { it.fuente == "viajes" || it.fuente == "casa" }, -2.0)
    }

    /** Guarda un evento por propuesta desde la posición actual; se conservan
     *  las últimas 400 marcas de menos de un año. */
    private suspend fun marcar(ctx: Context, ps0: List<Propuesta>, peso: Double) {
        // Proposals with NaN or infinite coordinates are dropped before storing.
        val ps = ps0.filter { it.lat.isFinite() && it.lng.isFinite() }
        // Nothing is stored unless learning is switched on.
        if (ps.isEmpty() || !aprender(ctx)) return
        val here = SosManager.lastLocation(ctx) ?: return
        val now = System.currentTimeMillis()
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The read-modify-write is serialized within the process, so concurrent marks don't
        // overwrite each other.
        synchronized(this) {
            val arr = runCatching { JSONArray(sp.getString(KEY_MARCAS, "[]")) }.getOrDefault(JSONArray())
            val keep = JSONArray()
            // Keeps at most the last 400 stored entries, then appends the new ones, so the total
            // can exceed 400 by the number of proposals. 31,536,000,000 ms is 365 days.
            for (i in maxOf(0, arr.length() - 400) until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (now - o.optLong("ms") < 31_536_000_000L) keep.put(o)
            }
            for (p in ps) {
                keep.put(JSONObject().put("ms", now).put("fa", here.latitude).put("fo", here.longitude)
                    .put("ta", p.lat).put("to", p.lng).put("w", peso))
            }
            sp.edit().putString(KEY_MARCAS, keep.toString()).apply()
        }
    }

    internal fun marcas(ctx: Context): List<Evento> {
        val arr = runCatching {
            JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MARCAS, "[]"))
        }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                Evento(o.optLong("ms"), o.optDouble("fa"), o.optDouble("fo"),
                    o.optDouble("ta"), o.optDouble("to"), o.optDouble("w"))
            }
        }
    }

    /**
     * Clears only the marks and the name cache. Order, vetoes, aliases, ignored points, rules and
     * the learning switch stay.
     */
    fun olvidar(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_MARCAS).remove(KEY_NOMBRES).apply()
    }

    /** Nombre de un punto suelto por geocodificación inversa (Nominatim),
     *  con caché en preferencias. */
    internal fun nombreDe(ctx: Context, lat: Double, lng: Double): String {
        // Four decimals is roughly 11 m of latitude, so nearby points share an entry. Locale.US
        // forces a dot, so 40.41678,-3.70379 becomes "40.4168,-3.7038".
        val key = String.format(Locale.US, "%.4f,%.4f", lat, lng)
        val sp: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cache = runCatching { JSONObject(sp.getString(KEY_NOMBRES, "{}")) }.getOrDefault(JSONObject())
        // Blank cached names are fetched again.
        cache.optString(key).takeUnless { it.isBlank() }?.let { return it }
        val name = runCatching {
            // Blocking network call. resumen makes one per loose point, on the IO dispatcher.
            val conn = (URL("https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=17&accept-language=es&lat=$lat&lon=$lng")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("User-Agent", "Cerca/2 (cerca.example; app familiar)")
            }
            try {
                val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val a = j.optJSONObject("address") ?: JSONObject()
                val calle = j.optString("name").ifBlank { a.optString("road") }
                val pueblo = a.optString("village").ifBlank { a.optString("town") }.ifBlank { a.optString("city") }
                // distinct avoids "X, X" when the place name equals the town.
                listOf(calle, pueblo).filter { it.isNotBlank() }.distinct().joinToString(", ")
            } finally {
                conn.disconnect()
            }
        }.getOrNull() ?: ""
        if (name.isBlank()) return "Un sitio al que sueles ir"
        cache.put(key, name)
        sp.edit().putString(KEY_NOMBRES, cache.toString()).apply()
        return name
    }
}
