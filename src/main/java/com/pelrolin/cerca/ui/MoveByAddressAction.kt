/*
 * Callback that takes a typed address, geocodes it off the main thread, then saves the place with
 * the new latitude and longitude and confirms with a toast.
 */
package com.pelrolin.cerca.ui

import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.assistant.AgendaTrips
import com.pelrolin.cerca.assistant.DestinoProbable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Lo moví de sitio" — escribes dónde está y se reescribe su posición.
 * Solo lugares suyos.
 */
internal class MoveByAddressAction(
    private val activity: DestinosActivity,
    private val f: DestinoProbable.Fila,
) : (String) -> Unit {
    override fun invoke(dir: String) {
        activity.lifecycleScope.launch {
            val coords = withContext(Dispatchers.IO) {
                AgendaTrips.geocode(activity, dir)
            }
            // A null result means the address was not found, so the place stays unchanged and the
            // coroutine ends here.
            if (coords == null) { activity.toast("No encuentro esa dirección"); return@launch }
            activity.guardarSitio(f.placeId!!) {
                // The pair's first value is latitude and its second is longitude.
                it.copy(lat = coords.first, lng = coords.second)
            }
            activity.toast("«${f.name}» movido")
        }
    }
}
