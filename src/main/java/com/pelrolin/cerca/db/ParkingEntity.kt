package com.pelrolin.cerca.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Un aparcamiento detectado. Room asigna [id] al insertar cuando es 0.
 */
@Entity(tableName = "parkings")
data class ParkingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    val accuracy: Float? = null,
    val address: String? = null,
    val note: String? = null,
)
