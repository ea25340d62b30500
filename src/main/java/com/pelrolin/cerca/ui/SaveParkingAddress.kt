/*
 * Stores the address text on the parking with the matching id, via the repository.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

internal suspend fun MainActivity.saveParkingAddress(parking: ParkingEntity, addr: String) {
    repo.updateParkingAddress(parking.id, addr)
}
