/*
 * Returns the repository's parkingsWithoutAddress list unchanged, as the pending set for address
 * backfill.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.db.ParkingRepository

internal suspend fun backfillPendingLoad(repository: ParkingRepository): List<ParkingEntity> {
    return repository.parkingsWithoutAddress()
}
