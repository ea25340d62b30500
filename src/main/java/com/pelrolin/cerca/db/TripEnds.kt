package com.pelrolin.cerca.db

/**
 * Proyección ligera con los extremos (origen y destino) de un trayecto.
 */
data class TripEnds(
    val id: Long,
    val startMs: Long,
    val fromLat: Double?,
    val fromLng: Double?,
    val toLat: Double?,
    val toLng: Double?,
)
