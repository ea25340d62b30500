/*
 * Saves an address on one stored parking through the repository, matching it by entity.id alone.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.db.ParkingRepository

internal suspend fun backfillAddressUpdate(repository: ParkingRepository, entity: ParkingEntity, addr: String) {
    repository.updateParkingAddress(entity.id, addr)
}
