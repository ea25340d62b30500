/*
 * Turns each emitted list of RouteEntity into RoutesDayPanel segments, in the same order, and
 * forwards them downstream. Each emission loads the points for all its routes in one repository
 * call, groups them by route id, and reads each route's car id from private prefs.
 */
package com.pelrolin.cerca.ui

import android.content.Context

import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity

import kotlinx.coroutines.flow.FlowCollector

class ReloadRoutesCollector(
    private val downstream: FlowCollector<List<RoutesDayPanel.Segment>>,
    private val repository: ParkingRepository,
    private val panel: RoutesDayPanel,
) : FlowCollector<List<RouteEntity>> {
    override suspend fun emit(value: List<RouteEntity>) {
        val routes = value
        val points = repository.pointsForRoutes(routes.map { it.id })
        val ptsByRoute = points.groupBy { it.routeId }
        val availCars = TripCarAssigner.allCars(panel.ctx).associate { it.vehicle.id to it.vehicle }
        val tripPrefs = panel.ctx.getSharedPreferences("cerca_trip_car", Context.MODE_PRIVATE)
        val segments = routes.map { r ->
            val carId = tripPrefs.getString("route_" + r.id, null)
            val pts = ptsByRoute[r.id] ?: emptyList()
            // A missing prefs key, or a car id absent from availCars, passes a null car.
            panel.localSegment(r, pts, carId?.let { availCars[it] })
        }
        downstream.emit(segments)
    }
}
