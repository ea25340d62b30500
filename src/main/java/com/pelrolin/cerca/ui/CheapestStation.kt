package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.GasolinaModule

/** Mejor estación (precio, luego distancia) para un combustible.
 * Falla suave: reintenta una vez y da null si la búsqueda sigue fallando. */
internal suspend fun cheapestStation(lat: Double, lon: Double, key: String):
        Pair<GasolinaModule.SearchResult, GasolinaModule.Station>? =
    (runCatching { GasolinaModule.search(lat, lon, 10, key, 10) }.getOrNull()
        ?: runCatching { GasolinaModule.search(lat, lon, 10, key, 10) }.getOrNull())
        ?.let { res ->
            res.stations.filter { !it.price.isInfinite() && !it.price.isNaN() }
                .minWithOrNull(compareBy(StationPriceOrder, StationDistanceOrder))
                ?.let { res to it }
        }
