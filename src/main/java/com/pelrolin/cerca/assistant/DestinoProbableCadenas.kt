package com.pelrolin.cerca.assistant

import android.content.Context

import com.pelrolin.cerca.db.ParkingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cadenas de viaje frecuentes sitio → sitio, a partir de los viajes del último año.
 */
internal suspend fun cadenas(ctx: Context): List<DestinoProbable.Cadena> = withContext(Dispatchers.IO) {
    val lugares = ParkingRepository.get(ctx).allPlaces()
    val aj      = DestinoProbable.ajustes(ctx)
    val viajes = ParkingRepository.get(ctx)
        .vehicleTripEnds(System.currentTimeMillis() - 31536000000L) // 365 días
        .filter { it.fromLat != null && it.fromLng != null && it.toLat != null && it.toLng != null }

    val por = mutableMapOf<Long, PlaceTally>()
    // Each pair is two consecutive trips; with fewer than two trips the range is empty.
    for (i in 0 until viajes.size - 1) {
        val ida = viajes[i]; val vuelta = viajes[i + 1]
        if (vuelta.startMs - ida.startMs > 50400000L) continue // más de 14 h entre ambos viajes
        // el viaje de ida debe haber terminado donde arrancó el siguiente ("seguido de")
        if (DestinoProbable.metros(ida.toLat!!, ida.toLng!!, vuelta.fromLat!!, vuelta.fromLng!!) > 500.0) continue
        val sitio = DestinoProbable.sitioEn(ida.toLat, ida.toLng, lugares, aj) ?: continue
        val cel = por.getOrPut(sitio.id) { PlaceTally() }
        cel.trips++
        // la vuelta terminó cerca de donde empezó la ida
        if (DestinoProbable.metros(vuelta.toLat!!, vuelta.toLng!!, ida.fromLat!!, ida.fromLng!!) <= 500.0) cel.origen++
        val s = DestinoProbable.sitioEn(vuelta.toLat, vuelta.toLng, lugares, aj)
        // All unmatched next stops share this one label, so they are counted together.
        val nombre = s?.name ?: "un sitio sin nombre"
        cel.countsByName[nombre] = (cel.countsByName[nombre] ?: 0) + 1
        cel.ids[nombre] = s?.id
    }

    // A place needs at least two chains to be reported.
    por.filter { it.value.trips >= 2 }.map { (id, cel) ->
        val segundos = cel.countsByName.entries.sortedByDescending { it.value }
        DestinoProbable.Cadena(
            id,
            lugares.first { it.id == id }.name,
            cel.trips,
            cel.origen,
            segundos.take(3).map { it.key to it.value },
            segundos.firstOrNull()?.let { cel.ids[it.key] }
        )
    }.sortedByDescending { it.veces }
}
