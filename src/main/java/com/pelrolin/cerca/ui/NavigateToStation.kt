/*
 * No-argument action that starts navigation to a station's latitude and longitude.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.GasolinaModule

internal class NavigateToStation(
    private val station: GasolinaModule.Station,
    private val activity: CarModeActivity
) : () -> Unit {
    override fun invoke() {
        // Skips navigation when either coordinate is NaN or infinite.
        if (station.lat.isFinite() && station.lon.isFinite())
            Navigator.go(activity, station.lat, station.lon)
    }
}
