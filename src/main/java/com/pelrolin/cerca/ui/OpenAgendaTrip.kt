/*
 * No-argument action that starts navigation to an agenda trip's latitude and longitude through
 * Navigator.
 */
package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.AgendaTrips

internal class OpenAgendaTrip(
    private val activity: CarModeActivity,
    private val trip: AgendaTrips.Trip
) : () -> Unit {
    override fun invoke() = Navigator.go(activity, trip.lat, trip.lng)
}
