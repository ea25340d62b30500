package com.pelrolin.cerca.ui

/** Distancia con un decimal en la configuración regional del fragmento. */
internal class FuelKmFormatter(private val fragment: SummaryFragment) : (Double) -> String {
    /**
     * One decimal, e.g. 12.34 becomes 12.3 with the locale's separator.
     */
    override fun invoke(d: Double): String = String.format(fragment.es, "%.1f", d)
}
