package com.pelrolin.cerca.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns id on insert when it is 0; a null icon or enterSoundUri means the default is used.
 */
@Entity(tableName = "places")
data class PlaceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val lat: Double,
    val lng: Double,
    val radiusM: Float,
    val colorArgb: Int,
    val ignoreParking: Boolean,
    val notifyOnEnter: Boolean,
    val createdMs: Long,
    /** Clave de icono predefinido (PlaceIcons), o null = pin genérico. */
    val icon: String? = null,
    /** URI del sonido elegido para la entrada, o null = por defecto. */
    val enterSoundUri: String? = null,
)
