package com.pelrolin.cerca.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Una ruta registrada por el usuario.
 * [endMs] queda null mientras esté en curso.
 */
@Entity(tableName = "routes")
data class RouteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "start_ms") val startMs: Long,
    @ColumnInfo(name = "end_ms") val endMs: Long?,
    // Distancia recorrida en metros.
    @ColumnInfo(name = "distance_m") val distanceMeters: Double,
    // Pasos dados durante el trayecto.
    val steps: Int = 0,
    // Tiempo en movimiento dentro del trayecto, en milisegundos.
    @ColumnInfo(name = "moving_ms") val movingMs: Long = 0,
    // Modo de desplazamiento detectado. Null en rutas antiguas.
    val mode: String? = null,
    // Fuentes de paso por separado. Null en rutas antiguas.
    @ColumnInfo(name = "steps_detector") val stepsDetector: Int? = null,
    @ColumnInfo(name = "steps_counter") val stepsCounter: Int? = null,
    // Procedencia del conteo principal del trayecto. Null en rutas antiguas.
    @ColumnInfo(name = "steps_source") val stepsSource: String? = null,
)
