/*
 * Returns the parkings that the activity's repository reports as having no address.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

internal suspend fun MainActivity.loadParkingsWithoutAddress(): List<ParkingEntity> =
    repo.parkingsWithoutAddress()
