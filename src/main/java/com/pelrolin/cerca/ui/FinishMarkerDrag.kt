package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.service.PlaceGeofenceManager

/**
 * The user let go of a place marker: persist the dropped position, redraw the pin and
 * refresh the geofences. If the place no longer exists, nothing is redrawn.
 */
internal suspend fun MapActivity.finishMarkerDrag(
    place: PlaceEntity,
    newLat: Double,
    newLng: Double,
) {
    // A null result means the place is gone, so drawing and the geofence refresh are both skipped.
    findAndMovePlace(place, newLat, newLng)?.let { fresh ->
        drawPlace(fresh)
        map.invalidate()
        // Re-point the proximity alerts at the new position.
        PlaceGeofenceManager.refreshAll(this)
    }
}
