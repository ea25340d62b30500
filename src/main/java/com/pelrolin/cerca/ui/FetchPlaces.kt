/*
 * Reads the repository's places using the fragment's context, which must be attached.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity

internal suspend fun fetchPlaces(fragment: CircleMapFragment): List<PlaceEntity> =
        com.pelrolin.cerca.db.ParkingRepository.get(fragment.requireContext()).allPlaces()
