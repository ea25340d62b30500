package com.pelrolin.cerca.ui

import android.location.Location

import com.pelrolin.cerca.assistant.GasolinaModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Consulta la calculadora de mejor gasto (mejor y segundo mejor precio) para
 * todas las marcas pedidas **en paralelo**.
 *
 * Una marca cuya consulta tira excepción devuelve `null`. El orden del
 * resultado coincide con el de [brands].
 */
internal suspend fun CoroutineScope.bestTwoForKeys(
    brands: List<String>,
    loc: Location,
): List<GasolinaModule.BestTwo?> = brands.map { key ->
    async {
        // A failing lookup becomes null in its own slot only, so awaitAll still completes and the
        // other brands keep their results.
        runCatching {
            GasolinaModule.bestTwo(loc.latitude, loc.longitude, key)
        }.getOrNull()
    }
}.awaitAll()
