/*
 * No-argument action that starts refuelling with the given cars or, when the list is empty, shows
 * a toast asking to add one.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.TripCarAssigner

internal class RefuelOrAddCar(
    private val cars: List<TripCarAssigner.Car>,
    private val activity: CarModeActivity
) : () -> Unit {
    override fun invoke() {
        if (cars.isEmpty()) activity.toast("Añade tu coche en «Mis coches»")
        else activity.startRefuel(cars)
    }
}
