package com.pelrolin.cerca.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Caché local de una ruta que ha compartido un miembro del círculo. A
 * diferencia de [RouteEntity], aquí se guarda el resumen y la polilínea
 * como texto.
 */
@Entity(tableName = "shared_routes")
data class SharedRouteEntity(
    // Id del share.
    @PrimaryKey val shareId: String,
    val circleId: String,
    // Identidad estable del autor; filtra las rutas por miembro.
    val ownerKey: String,
    val ownerName: String,
    val startMs: Long,
    val endMs: Long,
    val distanceMeters: Double,
    val movingMs: Long,
    val steps: Int,
    val mode: String?,
    // Polilínea resuelta como texto.
    val polyline: String,
    // Tiempos de la ruta como texto, o null.
    val timing: String? = null,
    // Datos del vehículo como texto, o null.
    val vehicle: String? = null,
)
