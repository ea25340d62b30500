package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.GasolinaModule

/** Etiqueta de combustible de un resultado de búsqueda. */
internal object FuelLabelMapper : (Pair<GasolinaModule.SearchResult, GasolinaModule.Station>) -> CharSequence {
    /**
     * Uses only the search result; the station half is ignored.
     */
    override fun invoke(pair: Pair<GasolinaModule.SearchResult, GasolinaModule.Station>): CharSequence = pair.first.fuelLabel
}
