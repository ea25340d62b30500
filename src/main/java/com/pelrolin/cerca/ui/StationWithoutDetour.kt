/*
 * Keeps trip stations whose detour is at most 1.0 km; exactly 1.0 passes.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.RutaGasolina

internal object StationWithoutDetour : (RutaGasolina.TripStation) -> Boolean { override fun invoke(ts: RutaGasolina.TripStation) = ts.detourKm <= 1.0 }
