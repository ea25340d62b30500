package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.RouteEntity

/** Click en un trayecto → lo abre en el mapa. */
internal class RouteMapClick(private val activity: MainActivity) : (RouteEntity) -> Unit {
    /**
     * Delegates to the activity with the route exactly as received.
     */
    override fun invoke(route: RouteEntity) = activity.openRouteOnMap(route)
}
