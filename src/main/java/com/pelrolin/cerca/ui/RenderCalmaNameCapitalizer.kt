/*
 * Title-cases a word's first character by locale; an empty word stays empty.
 */
package com.pelrolin.cerca.ui

import java.util.Locale

internal class RenderCalmaNameCapitalizer(private val es: Locale) : (String) -> CharSequence { override fun invoke(w: String) = w.replaceFirstChar { it.titlecase(es) } }
