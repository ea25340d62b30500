/*
 * Deletes a parking entry on the IO dispatcher, then closes the activity only after the deletion
 * has returned.
 */
package com.pelrolin.cerca.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Elimina el parking y cierra la actividad. */
internal class ParkingDeleteAndFinish(
    private val activity: MapActivity,
    private val id: Long,
) {
    suspend fun execute() {
        withContext(Dispatchers.IO) { activity.repo.deleteParking(id) }
        activity.finish()
    }
}
