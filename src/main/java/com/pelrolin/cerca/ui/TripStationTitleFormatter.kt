/*
 * Lowercases the name, then capitalizes each space-separated word, e.g. "GASOLINERA NORTE" becomes
 * "Gasolinera Norte".
 */
package com.pelrolin.cerca.ui

import java.util.Locale

internal class TripStationTitleFormatter(private val es: Locale) : (String) -> String {
    override fun invoke(x: String): String =
        x.lowercase(es).split(" ").joinToString(" ", transform = TripStationCardTitleWordCapitalizer(es))
}
