/*
 * Fetches one route's stored points by passing its id to ParkingRepository.pointsFor and returns
 * that list as is.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.RoutePointEntity

/** Puntos de la ruta desde el repositorio. */
class RoutePointsTask(
    private val repo: ParkingRepository,
    private val route: RouteEntity,
) {
    suspend operator fun invoke(): List<RoutePointEntity> = repo.pointsFor(route.id)
}
