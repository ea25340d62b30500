package com.pelrolin.cerca.ui

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.AgendaTrips
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.PlaceEntity
import com.pelrolin.cerca.service.PlaceGeofenceManager
import com.pelrolin.cerca.service.SosManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DestinosActivity : BaseActivity() {

    /** Añade un lugar: con la ubicación actual o con una dirección (se geocodifica). */
    private suspend fun anadirPlace(d: String, n: String) {
        // An empty address means the current location is used. Any other text is geocoded off the
        // main thread.
        val ll: Pair<Double, Double>? = if (d.isEmpty()) {
            SosManager.lastLocation(this@DestinosActivity)?.let { Pair(it.latitude, it.longitude) }
        } else {
            withContext(Dispatchers.IO) { AgendaTrips.geocode(this@DestinosActivity, d) }
        }
        // With no location or no geocode result, a toast is shown and nothing is stored.
        if (ll == null) {
            toast(if (d.isEmpty()) "No sé dónde estás" else "No encuentro esa dirección")
            return
        }
        crear(n, ll.first, ll.second)
    }

    /** Crea el lugar con el nombre elegido y la ubicación de una fila de destino probable. */
    private suspend fun nombrarFila(n: String, f: DestinoProbable.Fila) {
        crear(n, f.lat, f.lng)
    }

    /** Guarda un lugar con ese nombre y posición y devuelve su id. */
    private suspend fun crear(nombre: String, lat: Double, lng: Double): Long {
        // Every place gets radius 100 and the parking_blue color. The insert runs on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            ParkingRepository.get(this@DestinosActivity).insertPlace(
                PlaceEntity(
                    name = nombre, lat = lat, lng = lng, radius = 100f,
                    color = ContextCompat.getColor(this@DestinosActivity, R.color.parking_blue),
                )
            )
        }
    }

    /**
     * Pide la dirección del destino con nombre n, la geocodifica, la guarda como lugar
     * y pasa "p:<id>" a guardar.
     */
    private fun confirmarDireccion(guardar: (String) -> Unit): (String) -> Unit = { n ->
        pedirTexto(
            "Dirección de «$n»",
            "Calle, número y pueblo (o nombre del sitio)",
        ) { dir ->
            lifecycleScope.launch {
                val ll = withContext(Dispatchers.IO) {
                    AgendaTrips.geocode(this@DestinosActivity, dir)
                }
                if (ll == null) { toast("No encuentro esa dirección"); return@launch }
                val id = withContext(Dispatchers.IO) {
                    ParkingRepository.get(this@DestinosActivity).insertPlace(
                        PlaceEntity(name = n, lat = ll.first, lng = ll.second, radius = 100f,
                            color = ContextCompat.getColor(this@DestinosActivity,
                                R.color.parking_blue))
                    )
                }
                // Geofences are refreshed after the insert, so the refresh includes the new place,
                // and before guardar is called.
                PlaceGeofenceManager.refreshAll(this@DestinosActivity)
                // The callback receives the new place's id with a "p:" prefix, e.g. "p:42". It
                // runs only after the geocode and the insert both succeed.
                guardar("p:$id")
            }
        }
    }
}
