/*
 * Title-cases only a word's first character, using the given locale.
 */
package com.pelrolin.cerca.ui

import java.util.Locale

internal class MyFuelCardNameCapitalizer(private val es: Locale) : (String) -> CharSequence { override fun invoke(w: String) = w.replaceFirstChar { it.titlecase(es) } }
