/*
 * Labels a station with its rotulo and distance, leaving the number formatting to the injected km
 * function.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.GasolinaModule

/** Etiqueta "rótulo d,d km" de una gasolinera. */
internal class StationLabelFormatter(
    private val km: (Double) -> String,
) : (Pair<GasolinaModule.SearchResult, GasolinaModule.Station>) -> CharSequence {
    override fun invoke(pair: Pair<GasolinaModule.SearchResult, GasolinaModule.Station>): CharSequence {
        // The SearchResult half of the pair is ignored.
        val (_, s) = pair
        return "${s.rotulo} ${km(s.distKm)} km"
    }
}
