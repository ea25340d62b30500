package com.pelrolin.cerca.ui

import com.pelrolin.cerca.db.ParkingEntity

/** Click en un parking → lo abre en el mapa. */
internal class ParkingMapClick(private val activity: MainActivity) : (ParkingEntity) -> Unit {
    /**
     * Delegates to the activity; no check on the parking is made here.
     */
    override fun invoke(parking: ParkingEntity) = activity.openParkingOnMap(parking)
}
