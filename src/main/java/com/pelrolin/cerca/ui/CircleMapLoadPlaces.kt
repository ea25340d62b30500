/*
 * Returns every stored place, read through the repository obtained for this activity's context.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity

private suspend fun CircleMapActivity.loadPlaces(): List<PlaceEntity> =
    ParkingRepository.get(this).allPlaces()
