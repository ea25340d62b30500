/*
 * Inserts a copy of the parking with its id set to 0, keeping every other field.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

internal suspend fun MainActivity.reinsertParkingAsNew(parking: ParkingEntity) {
    val entity = parking.copy(id = 0)
    repo.insertParking(entity)
}
