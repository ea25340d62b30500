/*
 * Plans a trip in order: geocode the destination, fetch the route, sample points along it, then
 * look up stations for each requested fuel at every sample, with no more than three lookups
 * running at once. Each fuel's results are merged, deduplicated, placed on the route and kept only
 * within a 5 km detour.
 */
package com.pelrolin.cerca.assistant

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Muestrea y consulta el combustible pedido a lo largo de la ruta (3 a la vez). */
internal suspend fun plan(
    destination: String,
    from: Place,
    fuelKeys: List<String>,
    progress: (done: Int, total: Int) -> Unit
): Trip = coroutineScope {
    val to = geocode(destination)
    val route = route(from, to)
    // Routes shorter than 3 km are rejected before any station lookup runs.
    if (route.totalKm < 3.0) {
        throw TripException("${to.name} está aquí al lado: mira las gasolineras de cerca de ti.")
    }
    val samples = samplePoints(route)
    // Progress counts every sample-and-fuel pair, so 12 samples and 2 fuels give 24.
    val total = samples.size * fuelKeys.size
    val done = Ref.IntRef()
    val doneLock = Any()
    val gate = Semaphore(3) // at most 3 station lookups in flight
    val date = arrayOf("")

    val perFuel = fuelKeys.map { key ->
        async {
            val found = samples.map { (lat, lon) ->
                async {
                    gate.withPermit {
                        // A failed lookup yields null but still advances progress, so the done
                        // count still reaches total.
                        runCatching { fetchStationsAt(lat, lon, key) }.getOrNull().also {
                            synchronized(doneLock) {
                                progress(++done.element, total)
                            }
                        }
                    }
                }
            }.awaitAll().filterNotNull()
            if (found.isEmpty()) null else {
                found.firstOrNull { it.date.isNotBlank() }?.let { date[0] = it.date }
                // Stations seen from several samples are kept once, keyed by rounded position
                val unique = LinkedHashMap<String, GasolinaModule.Station>()
                found.flatMap { it.stations }.forEach { s ->
                    if (s.lat.isFinite() && s.lon.isFinite() && s.price.isFinite()) {
                        // Rounding to four decimals merges the same station seen from neighbouring
                        // samples, and the first one seen is kept.
                        unique.putIfAbsent("%.4f,%.4f".format(java.util.Locale.US, s.lat, s.lon), s)
                    }
                }
                val placed = unique.values
                    .map { s ->
                        val (dist, det) = project(route, s.lat, s.lon)
                        TripStation(s, dist, det)
                    }
                    .filter { it.detourKm <= 5.0 }
                    .sortedWith(compareBy<TripStation> { it.alongKm }.thenBy { it.station.price })
                FuelTrip(key, found.first().fuelLabel, placed)
            }
        }
    }.awaitAll().filterNotNull()

    // This is empty only when no fuel had a single successful lookup.
    if (perFuel.isEmpty()) throw TripException("No pude consultar los precios. Inténtalo en un rato.")
    Trip(from, to, route, date[0], perFuel)
}
