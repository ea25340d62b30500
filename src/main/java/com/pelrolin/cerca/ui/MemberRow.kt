package com.pelrolin.cerca.ui

/** One row of the members list. */
data class MemberRow(
    val deviceId: String,
    val name: String,
    val pubkey: String,
    val role: String,
    val lat: Double?,
    val lng: Double?,
    val batteryPct: Int?,
    val ageSeconds: Int?,
    val updatedMs: Long?,
    val isMoving: Boolean,
    /** Place name or null. */
    val address: String?,
    /** Avatar URL or null. */
    val avatarUrl: String?,
    /** Seconds the member has been stationary, or null. */
    val stationarySeconds: Int?,
)
