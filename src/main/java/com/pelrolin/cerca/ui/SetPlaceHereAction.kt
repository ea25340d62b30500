package com.pelrolin.cerca.ui

import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.service.SosManager

/**
 * Fija la posición del lugar a tu ubicación actual, por si está mal
 * marcada. Solo lugares suyos.
 */
internal class SetPlaceHereAction(
    private val activity: DestinosActivity,
    private val f: DestinoProbable.Fila,
) {
    suspend fun perform() {
        val here = SosManager.lastLocation(activity)
        // Without a last known location nothing is saved.
        if (here == null) { activity.toast("No sé dónde estás"); return }
        // The !! throws if the row has no placeId.
        activity.guardarSitio(f.placeId!!) {
            it.copy(lat = here.latitude, lng = here.longitude)
        }
        activity.toast("«${f.name}» está ahora donde estás")
    }
}
