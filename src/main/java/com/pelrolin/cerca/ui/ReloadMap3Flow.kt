/*
 * Maps each emitted list of shared route rows to panel segments, one per row, in the same order.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.SharedRouteEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReloadMap3Flow(
    private val upstream: Flow<List<SharedRouteEntity>>,
    private val panel: RoutesDayPanel,
) : Flow<List<RoutesDayPanel.Segment>> {
    override suspend fun collect(collector: FlowCollector<List<RoutesDayPanel.Segment>>) {
        // One emission per upstream list, even when that list is empty.
        upstream.collect { sr -> collector.emit(sr.map { panel.sharedSegment(it) }) }
    }
}
