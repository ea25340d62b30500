/*
 * Orders coordinate triples by their distance in metres to a fixed map centre, reusing one
 * caller-supplied buffer for both measurements.
 */
package com.pelrolin.cerca.ui

/** Comparador por distancia (m) de cada punto al centro del mapa. */
internal class DistanceToCenterComparator(
    private val centerLat: Double,
    private val centerLng: Double,
    private val distances: FloatArray,
) : Comparator<Triple<*, Double, Double>> {
    override fun compare(a: Triple<*, Double, Double>, b: Triple<*, Double, Double>): Int {
        android.location.Location.distanceBetween(a.second, a.third, centerLat, centerLng, distances)
        // Copy a's distance out now, because the next call overwrites the shared array's first
        // slot.
        val da = distances[0]
        android.location.Location.distanceBetween(b.second, b.third, centerLat, centerLng, distances)
        return compareValues(da.toDouble(), distances[0].toDouble())
    }
}
