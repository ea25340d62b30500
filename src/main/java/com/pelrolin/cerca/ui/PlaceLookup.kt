/*
 * Loads every place and scans for the matching ID, returning null when none matches.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity

/** Busca un lugar por ID. */
internal class PlaceLookup(
    private val activity: MapActivity,
    private val placeId: Long,
) {
    suspend fun find(): PlaceEntity? = activity.repo.allPlaces().find { it.id == placeId }
}
