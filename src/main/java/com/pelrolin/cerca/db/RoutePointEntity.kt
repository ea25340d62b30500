package com.pelrolin.cerca.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Un punto grabado de una ruta, con su timestamp.
 */
@Entity(
    tableName = "route_points",
    foreignKeys = [ForeignKey(
        entity = RouteEntity::class,
        parentColumns = ["id"],
        childColumns = ["routeId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("routeId")],
)
/**
 * Insert fails unless routeId names an existing route, and deleting that route deletes its points.
 * The routeId index backs per-route lookups and the cascade.
 */
data class RoutePointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val routeId: Long,
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    // Velocidad instantánea (m/s), si se conoce.
    val speedMs: Float? = null,
    // Límite de velocidad (km/h) en este punto. null si no hay dato.
    val speedLimitKmh: Int? = null,
)
