/*
 * Adapts segments to Kotlin's Grouping so they can be counted or folded by the panel's mode group.
 */
package com.pelrolin.cerca.ui

import kotlin.collections.Grouping

internal class ModeChipGrouping(
    private val source: Iterable<RoutesDayPanel.Segment>,
    private val panel: RoutesDayPanel,
) : Grouping<RoutesDayPanel.Segment, Any?> {
    override fun sourceIterator(): Iterator<RoutesDayPanel.Segment> = source.iterator()
    /**
     * A null group key is allowed and forms its own group.
     */
    override fun keyOf(element: RoutesDayPanel.Segment): Any? = panel.modeGroup(element)
}
