/*
 * Deletes a place on the IO dispatcher, then removes its map overlays and refreshes geofences.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.service.PlaceGeofenceManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MapActivity.deletePlaceOnMap(place: PlaceEntity) {
    withContext(Dispatchers.IO) { deletePlaceRow(place) }
    // An id with no stored overlay returns null, so nothing is removed.
    placeCircles.remove(place.id)?.let { map.overlays.remove(it) }
    placeMarkers.remove(place.id)?.let { map.overlays.remove(it) }
    map.invalidate()
    PlaceGeofenceManager.refreshAll(this)
}
