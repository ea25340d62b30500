/*
 * Looks up an address for a parking's latitude and longitude through AddressResolver, giving null
 * when none is found.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity
import com.pelrolin.cerca.service.AddressResolver

internal suspend fun resolveParkingAddress(parking: ParkingEntity): String? =
    AddressResolver.reverse(parking.lat, parking.lng)
