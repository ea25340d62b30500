/*
 * Deletes a single parking through the repository, matching it only by its id.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

internal suspend fun MainActivity.deleteSwipedParking(parking: ParkingEntity) {
    repo.deleteParking(parking.id)
}
