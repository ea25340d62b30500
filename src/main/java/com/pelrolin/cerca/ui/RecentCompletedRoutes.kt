package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingRepository

import kotlinx.coroutines.flow.first

/** Rutas terminadas (con fin), las 10 mas recientes. */
internal suspend fun recentCompletedRoutes(
    repo: ParkingRepository
) = repo.routes().first()
    .filter { it.endMs != null }
    .sortedByDescending { it.startMs }
    .take(10)
