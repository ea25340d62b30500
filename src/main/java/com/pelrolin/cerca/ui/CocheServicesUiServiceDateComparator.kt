/*
 * Orders services newest date first; under this reversed order, compareValues puts null dates
 * last.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.CocheStore
import java.util.Comparator

private class CocheServicesUiServiceDateComparator<T> : Comparator<CocheStore.Service> {

    override fun compare(a: CocheStore.Service, b: CocheStore.Service): Int {
        return compareValues(b.date, a.date)
    }
}
