package com.pelrolin.cerca.ui

import android.location.Location

import com.pelrolin.cerca.assistant.AgendaTrips

internal class LoadUpcomingTrips(
    private val activity: CarModeActivity,
    private val here: Location?
) {
    /**
     * Requests the trips of the next 12 hours; a null location passes both reference coordinates as null.
     */
    suspend fun load(): List<AgendaTrips.Trip> = AgendaTrips.upcoming(
        activity,
        hours = 12,
        fromLat = here?.latitude,
        fromLng = here?.longitude
    )
}
