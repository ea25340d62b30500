package com.pelrolin.cerca.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/** Pide los combustibles EN PARALELO: la mejor estación de cada uno. */
internal suspend fun searchAllFuels(fuelKeys: List<String>, lat: Double, lon: Double) =
    withContext(Dispatchers.IO) {
        // Results follow fuelKeys order; null means that fuel's search failed twice.
        fuelKeys.map { key -> async { cheapestStation(lat, lon, key) } }.awaitAll()
    }
