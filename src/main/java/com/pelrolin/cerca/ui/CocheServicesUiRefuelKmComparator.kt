/*
 * Tie-breaker that uses the wrapped refuel comparator first and, only when it returns 0, orders by
 * km descending, so with the date comparator equal dates list higher km first.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.CocheStore
import java.util.Comparator

private class CocheServicesUiRefuelKmComparator<T>(
    private val comparator: Comparator<CocheStore.Refuel>,
) : Comparator<CocheStore.Refuel> {

    override fun compare(a: CocheStore.Refuel, b: CocheStore.Refuel): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(b.km, a.km)
        }
    }
}
