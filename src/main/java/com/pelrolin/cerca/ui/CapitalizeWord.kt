package com.pelrolin.cerca.ui

/**
 * Title-cases only the word's first character, using CarModeActivity.ES as the locale.
 */
internal object CapitalizeWord : (String) -> CharSequence {
    override fun invoke(w: String): CharSequence =
        w.replaceFirstChar { it.titlecase(CarModeActivity.ES) }
}
