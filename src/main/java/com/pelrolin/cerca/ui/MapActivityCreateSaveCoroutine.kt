/*
 * Inserts the place off the main thread, then draws it with its new id, redraws the map and
 * refreshes every geofence.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.service.PlaceGeofenceManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MapActivity.savePlace(entity: PlaceEntity) {
    val newId = withContext(Dispatchers.IO) { insertNewPlace(entity) }
    drawPlace(entity.copy(id = newId))
    map.invalidate()
    PlaceGeofenceManager.refreshAll(this)
}
