/*
 * Orders refuels by date ascending, oldest first; equal dates compare as zero.
 */
package com.pelrolin.cerca.assistant

import kotlin.comparisons.compareValues

internal class RefuelDateComparator : Comparator<CocheStore.Refuel> {
    override fun compare(a: CocheStore.Refuel, b: CocheStore.Refuel): Int = compareValues(a.date, b.date)
}
