package com.pelrolin.cerca.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Perfil físico del usuario: una sola fila (id 0, la que lee UserProfileDao). */
@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey val id: Int = 0,
    val weightKg: Float? = null,
    val heightCm: Int? = null,
    val birthYear: Int? = null,
    val dailyStepGoal: Int = 10_000,
    val sex: String? = null,
    val stepLengthM: Float? = null,
    val stepLengthCalibratedMs: Long? = null,
)
