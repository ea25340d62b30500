/*
 * Wraps a flow of RouteEntity lists so each collect call collects the source through a
 * ReloadRoutesCollector, emitting one segment list per source list.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReloadRoutesFlow(
    private val source: Flow<List<RouteEntity>>,
    private val repository: ParkingRepository,
    private val panel: RoutesDayPanel,
) : Flow<List<RoutesDayPanel.Segment>> {
    override suspend fun collect(collector: FlowCollector<List<RoutesDayPanel.Segment>>) {
        source.collect(ReloadRoutesCollector(collector, repository, panel))
    }
}
