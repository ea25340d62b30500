package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.service.AddressResolver

/** Obtiene la dirección de un aparcamiento guardado a partir de sus coordenadas
 *  (reverse-geocode). */
internal suspend fun backfillAddressResolve(entity: ParkingEntity): String? {
    // May return null; that null is passed through unchanged to the caller.
    return AddressResolver.reverse(entity.lat, entity.lng)
}
