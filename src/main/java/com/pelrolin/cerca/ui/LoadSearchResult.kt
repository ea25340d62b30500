package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.GasolinaModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Busca estaciones para la UI fuera del hilo principal. */
suspend fun loadSearchResult(
    lat: Double, lon: Double, radioKm: Int, fuelKey: String, limit: Int, order: String,
): GasolinaModule.SearchResult = withContext(Dispatchers.IO) {
    // Unlike cheapestStation, there is no retry or catch here, so a failing search throws to the
    // caller.
    GasolinaModule.search(lat, lon, radioKm, fuelKey, limit, order)
}
