/*
 * Primary sort key: a station's price, compared before distance.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.GasolinaModule

internal object StationPriceOrder : (GasolinaModule.Station) -> Comparable<Double> { override fun invoke(it: GasolinaModule.Station) = it.price }
