package com.pelrolin.cerca.ui

import android.location.Location
import kotlin.coroutines.cancellation.CancellationException

import com.pelrolin.cerca.assistant.AgendaTrips

internal class PorQueHoy(
    private val activity: CarModeActivity,
    private val here: Location?
) {
    /**
     * Explains the next 12 hours, the trip list's window; a null location passes null reference coordinates, as in the trip list.
     */
    suspend fun load(): List<String> = try {
        AgendaTrips.porQueHoy(
            activity,
            hours = 12,
            fromLat = here?.latitude,
            fromLng = here?.longitude
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Best-effort: any failure yields no reasons.
        emptyList()
    }
}
