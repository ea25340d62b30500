/*
 * Orders refuels newest date first; under this reversed order, compareValues puts null dates last.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.CocheStore
import java.util.Comparator

private class CocheServicesUiRefuelDateComparator<T> : Comparator<CocheStore.Refuel> {

    override fun compare(a: CocheStore.Refuel, b: CocheStore.Refuel): Int {
        return compareValues(b.date, a.date)
    }
}
