/*
 * Maps each emitted list of shared route rows to panel segments, one per row, in the same order.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.SharedRouteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReloadMap2Flow(
    private val upstream: Flow<List<SharedRouteEntity>>,
    private val panel: RoutesDayPanel,
) : Flow<List<RoutesDayPanel.Segment>> {
    override suspend fun collect(collector: FlowCollector<List<RoutesDayPanel.Segment>>) {
        // Each upstream list yields exactly one downstream list; an empty list emits an empty
        // list.
        upstream.collect { sr -> collector.emit(sr.map { panel.sharedSegment(it) }) }
    }
}
