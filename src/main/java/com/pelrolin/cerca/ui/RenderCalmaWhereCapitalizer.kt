/*
 * Per-word transform: first character title-cased by the given locale, the rest untouched.
 */
package com.pelrolin.cerca.ui

import java.util.Locale

internal class RenderCalmaWhereCapitalizer(private val es: Locale) : (String) -> CharSequence { override fun invoke(w: String) = w.replaceFirstChar { it.titlecase(es) } }
