/*
 * Per-word step for trip titles: title-cases the first character by locale.
 */
package com.pelrolin.cerca.ui

import java.util.Locale

internal class TripStationCardTitleWordCapitalizer(private val es: Locale) : (String) -> CharSequence { override fun invoke(w: String) = w.replaceFirstChar { it.titlecase(es) } }
