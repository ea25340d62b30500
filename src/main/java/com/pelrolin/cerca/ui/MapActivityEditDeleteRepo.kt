/*
 * Deletes the place's row through repo, looked up only by its id.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.PlaceEntity

internal suspend fun MapActivity.deletePlaceRow(place: PlaceEntity) {
    repo.deletePlace(place.id)
}
