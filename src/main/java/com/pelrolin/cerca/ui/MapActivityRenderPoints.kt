/*
 * Loads a route's point rows from repo, looked up by the route's id.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.RoutePointEntity

internal suspend fun MapActivity.fetchPoints(route: RouteEntity): List<RoutePointEntity> = repo.pointsFor(route.id)
