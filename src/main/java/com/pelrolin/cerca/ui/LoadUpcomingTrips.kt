package com.pelrolin.cerca.ui

import android.location.Location

import com.pelrolin.cerca.assistant.AgendaTrips

private class LoadUpcomingTrips(
    private val activity: CarModeActivity,
    private val here: Location?
) {
    /**
     * Requests 12 trips; a null location passes both reference coordinates as null.
     */
    suspend fun load(): List<AgendaTrips.Trip> = AgendaTrips.upcoming(
        activity,
        count = 12,
        latRef = here?.latitude,
        lngRef = here?.longitude
    )
}
