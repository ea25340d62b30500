/*
 * Searches for stations within 5 km for the activity's fuel and returns the closest one at most
 * 0.3 km away with a finite price, or null.
 */
package com.pelrolin.cerca.ui

import android.location.Location
import kotlin.coroutines.cancellation.CancellationException

import com.pelrolin.cerca.assistant.GasolinaModule
import com.pelrolin.cerca.assistant.RefuelSaver

internal class FindNearestStation(
    private val loc: Location,
    private val activity: CarModeActivity
) {
    suspend fun find(): GasolinaModule.Station? {
        val found: GasolinaModule.SearchResult? = try {
            GasolinaModule.search(
                loc.latitude, loc.longitude,
                radioKm = 5,
                fuel = RefuelSaver.fuelKey(activity.fuel),
                limit = 50
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still stops the coroutine, while any other error gives
            // null.
            throw e
        } catch (e: Exception) {
            null
        }
        // Example: stations at 0.2 and 0.4 km leave only the 0.2 km one.
        return found?.stations
            ?.filter { it.distKm <= 0.3 && it.price.isFinite() }
            ?.minByOrNull { it.distKm }
    }
}
