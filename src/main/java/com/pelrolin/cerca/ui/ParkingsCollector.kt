package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

import kotlinx.coroutines.flow.FlowCollector

/** Pinta la lista de parkings y refresca el estado vacío si es la pestaña activa. */
internal class ParkingsCollector(private val activity: MainActivity) : FlowCollector<List<ParkingEntity>> {
    override suspend fun emit(value: List<ParkingEntity>) {
        activity.parkingsAdapter.submit(value)
        // The empty state is refreshed only when the parkings adapter is the one currently shown.
        if (activity.recycler.adapter === activity.parkingsAdapter) activity.refreshEmptyState()
    }
}
