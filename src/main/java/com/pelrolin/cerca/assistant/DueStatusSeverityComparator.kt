/*
 * Orders due statuses ascending by the ordinal of severity(), so sorting puts earlier-declared
 * severity constants first.
 */
package com.pelrolin.cerca.assistant

import kotlin.comparisons.compareValues

class DueStatusSeverityComparator : Comparator<MaintenanceCalculator.DueStatus> {
    override fun compare(a: MaintenanceCalculator.DueStatus, b: MaintenanceCalculator.DueStatus): Int =
        compareValues(a.severity().ordinal, b.severity().ordinal)
}
