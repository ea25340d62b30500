/*
 * Sort key giving a station's distance in km, the tie-breaker after price.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.GasolinaModule

internal object StationDistanceOrder : (GasolinaModule.Station) -> Comparable<Double> { override fun invoke(it: GasolinaModule.Station) = it.distKm }
