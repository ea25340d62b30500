/*
 * Summarizes where the vehicle has gone over roughly the past year as two row lists: saved places
 * and frequent unnamed spots. Each trip end with coordinates is assigned to a saved place, first
 * through a saved alias within 150 m, otherwise through a place whose widened radius contains it.
 * Failing both, it joins an unnamed cluster started by the first earlier end near it. Each group
 * counts trips by weekday and by start hour, and cuando turns those counts into text.
 */
package com.pelrolin.cerca.assistant

import android.content.Context

import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity

import java.util.Calendar

/** Viajes agrupados por destino, con recuento por día de la semana y por hora. */
private class VisitGroup(val lat: Double, val lng: Double, val id: Long?) {
    var n = 0
    /**
     * Indexed by Calendar.DAY_OF_WEEK (1 = Sunday to 7), so slot 0 is unused, which matches the
     * empty first entry of corto.
     */
    val dias = IntArray(8)
    val horas = IntArray(24)
}

private fun cuando(corto: Array<String>, g: VisitGroup?): String = when {
    g == null || g.n == 0 -> "Aún no has ido en coche"
    else -> {
        val d = (1..7).maxByOrNull { g.dias[it] }!!; val h = (0..23).maxByOrNull { g.horas[it] }!!
        val vT = if (g.n == 1) "1 viaje" else "${g.n} viajes"
        vT + if (g.n >= 3) " · sobre todo ${corto[d]} a las ${h}h" else ""
    }
}

suspend fun destinoResumen(ctx: Context): Pair<List<DestinoProbable.Fila>, List<DestinoProbable.Fila>> {
    val repo = ParkingRepository.get(ctx)
    val lugares = repo.allPlaces()
    val aj = DestinoProbable.ajustes(ctx)
    val sitios = lugares.map { DestinoProbable.Sitio(it.id, it.name, it.lat, it.lng, it.radiusM.toDouble(), false) }
    val gs = ArrayList<VisitGroup>(); val c = Calendar.getInstance()
    val l = System.currentTimeMillis() - 365L * 24 * 3_600_000L
    for (t in repo.vehicleTripEnds(l)) {
        val lat = t.toLat ?: continue; val lng = t.toLng ?: continue
        // Primero un alias guardado cerca del destino; si no lleva a ningún sitio, el sitio más cercano.
        val a = aj.alias.firstOrNull { DestinoProbable.metros(lat, lng, it.first, it.second) <= 150.0 }
        val sitio = (if (a != null) sitios.firstOrNull { it.id == a.third } else null)
            ?: sitios.firstOrNull { DestinoProbable.metros(lat, lng, it.lat, it.lng) <= maxOf(it.radiusM, 150.0) + 50 }
        val g = when {
            sitio != null -> gs.firstOrNull { it.id == sitio.id } ?: VisitGroup(sitio.lat, sitio.lng, sitio.id).also { gs.add(it) }
            else -> gs.firstOrNull { it.id == null && DestinoProbable.metros(lat, lng, it.lat, it.lng) <= 150.0 }
                ?: VisitGroup(lat, lng, null).also { gs.add(it) }
        }
        c.timeInMillis = t.startMs; g.n++; g.dias[c.get(Calendar.DAY_OF_WEEK)]++; g.horas[c.get(Calendar.HOUR_OF_DAY)]++
    }
    val corto = arrayOf("", "dom", "lun", "mar", "mié", "jue", "vie", "sáb")
    val porId = gs.filter { it.id != null }.associateBy { it.id }
    // Places with an alias sort first (false before true), then by trip count, highest first.
    val mios = lugares.sortedWith(compareBy<PlaceEntity> { p -> aj.alias.none { it.third == p.id } }.thenByDescending { porId[it.id]?.n ?: 0 })
        .map { DestinoProbable.Fila(it.id, it.name, it.lat, it.lng, porId[it.id]?.n ?: 0, cuando(corto, porId[it.id]), it.icon) }
    val sinNombre = gs.filter { it.id == null && it.n >= 2 && aj.ignorados.none { (la, ln) -> DestinoProbable.metros(it.lat, it.lng, la, ln) <= 150.0 } }
        .sortedByDescending { it.n }
        .map { DestinoProbable.Fila(null, DestinoProbable.nombreDe(ctx, it.lat, it.lng), it.lat, it.lng, it.n, cuando(corto, it)) }
    return mios to sinNombre
}
