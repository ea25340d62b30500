/*
 * Suspending lookup of the stored points that belong to one route id.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.RoutePointEntity

private suspend fun MapActivity.pointsForRoute(routeId: Long): List<RoutePointEntity> =
    repo.pointsFor(routeId)
