package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.RouteEntity

import kotlinx.coroutines.flow.FlowCollector

/** Pinta la lista de trayectos ignorando los vacíos/incompletos. */
internal class RoutesCollector(private val activity: MainActivity) : FlowCollector<List<RouteEntity>> {
    override suspend fun emit(value: List<RouteEntity>) {
        // Descarta trayectos sin endMs o de menos de 30 m.
        val meaningful = value.filter { it.endMs != null && it.distanceMeters >= 30.0 }
        activity.routesAdapter.submit(meaningful)
        // The empty state follows the filtered list, so a tab holding only short or unfinished
        // routes shows as empty.
        if (activity.recycler.adapter === activity.routesAdapter) activity.refreshEmptyState()
    }
}
