/*
 * Moves a stored place to new coordinates off the main thread and returns the saved copy.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MapActivity.findAndMovePlace(
    place: PlaceEntity,
    newLat: Double,
    newLng: Double,
): PlaceEntity? = withContext(Dispatchers.IO) {
    // Null when no stored place has this id.
    val current = repo.allPlaces().firstOrNull { it.id == place.id } ?: return@withContext null
    val updated = current.copy(lat = newLat, lng = newLng)
    repo.updatePlace(updated)
    updated
}
