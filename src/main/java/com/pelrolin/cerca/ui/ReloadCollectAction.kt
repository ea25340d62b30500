/*
 * Gathers each sorted segment list from the flow into the panel, then reapplies the mode filter.
 */
package com.pelrolin.cerca.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

internal class ReloadCollectAction(
    private val flow: Flow<List<RoutesDayPanel.Segment>>,
    private val panel: RoutesDayPanel,
) {
    suspend fun run() {
        flow
            .flowOn(Dispatchers.Default)
            .collect { sorted: List<RoutesDayPanel.Segment> ->
                panel.allDaySegments = sorted
                // Runs after the assignment so the filter sees the new list.
                panel.applyModeFilter(true)
            }
    }
}
