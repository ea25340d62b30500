/*
 * Suspending wrapper that returns repo.latestParking(), which may be null.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

private suspend fun MapActivity.loadLatestForCenter(): ParkingEntity? = repo.latestParking()
