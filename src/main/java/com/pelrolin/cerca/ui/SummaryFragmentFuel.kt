package com.pelrolin.cerca.ui

import android.content.Context

import com.pelrolin.cerca.assistant.GasolinaModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Gas tile: one search per configured car fuel type, in parallel. Each search is
 * retried once; null entries = that search failed.
 */
internal fun SummaryFragment.fuelKeys(context: Context): List<String> {
    // Any failure reading the cars' fuel types yields no keys, so no searches run.
    return runCatching { GasolinaModule.fuelKeysForCars(context) }.getOrDefault(emptyList())
}

internal fun SummaryFragment.searchFuel(lat: Double, lng: Double, k: String): GasolinaModule.SearchResult? {
    // The second identical attempt runs only when the first throws or returns null.
    return runCatching { GasolinaModule.search(lat, lng, 10, k, 1) }.getOrNull()
        ?: runCatching { GasolinaModule.search(lat, lng, 10, k, 1) }.getOrNull()
}

internal suspend fun SummaryFragment.searchFuelAll(
    keys: List<String>,
    lat: Double,
    lng: Double,
): List<GasolinaModule.SearchResult?> = withContext(Dispatchers.IO) {
    // Results keep the order of keys, with one entry per key.
    keys.map { k -> async { searchFuel(lat, lng, k) } }.awaitAll()
}
