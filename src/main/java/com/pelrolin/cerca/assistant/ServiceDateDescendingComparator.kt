/*
 * Orders services by date descending, newest first, by swapping the arguments passed to
 * compareValues.
 */
package com.pelrolin.cerca.assistant

import kotlin.comparisons.compareValues

internal class ServiceDateDescendingComparator : Comparator<CocheStore.Service> {
    override fun compare(a: CocheStore.Service, b: CocheStore.Service): Int =
        compareValues(b.date, a.date)
}
