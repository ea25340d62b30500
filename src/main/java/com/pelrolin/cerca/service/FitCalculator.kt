package com.pelrolin.cerca.service

import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.UserProfileEntity

import java.util.Calendar

/**
 * Pure-function helpers for the Fit Pro module: steps → distance, MET-based
 * route calories, age and BMI.
 */
object FitCalculator {

    /** Default body weight used when no profile is set. */
    private const val DEFAULT_WEIGHT_KG = 70f

    /** Default height used when no profile is set + no stepLengthM. */
    private const val DEFAULT_HEIGHT_CM = 170

    // ─── Step → distance ─────────────────────────────────────────────────

    /** Returns stepLength in metres, falling back to height-derived default. */
    fun stepLengthM(profile: UserProfileEntity?): Float {
        // A stored stride is used only when positive; zero or negative falls back to the height
        // estimate.
        profile?.stepLengthM?.takeIf { it > 0 }?.let { return it }
        val h = (profile?.heightCm ?: DEFAULT_HEIGHT_CM)
        // Stride-to-height ratio by sex: 0.415 for males, 0.413 for females, 0.414 otherwise.
        val factor = when (profile?.sex?.uppercase()) {
            "M" -> 0.415
            "F" -> 0.413
            else -> 0.414
        }
        // Example: with no profile, 170 cm × 0.414 / 100 ≈ 0.704 m per step.
        return (h * factor / 100.0).toFloat()
    }

    /** Estimate distance walked from raw step count using the user's stride. */
    fun distanceFromSteps(steps: Int, profile: UserProfileEntity?): Double {
        return steps * stepLengthM(profile).toDouble()
    }

    // ─── Route → calories ────────────────────────────────────────────────

    /**
     * Calories burned by a [RouteEntity] (recorded GPS track) based on mode
     * and pace: MET * weight_kg * duration_h.
     */
    fun caloriesForRoute(route: RouteEntity, profile: UserProfileEntity?): Double {
        val weightKg = profile?.weightKg ?: DEFAULT_WEIGHT_KG
        val durationH = route.movingMs / 3_600_000.0
        // Zero or negative moving time yields no calories and keeps the speed division below from
        // dividing by zero.
        if (durationH <= 0) return 0.0
        val speedKmh = if (route.movingMs > 0)
            (route.distanceMeters / 1000.0) / durationH
        else 0.0
        val met = when (route.mode) {
            "walking" -> if (speedKmh >= 5.0) 4.5 else 3.5
            "running" -> if (speedKmh >= 10.0) 10.0 else 7.0
            "cycling" -> if (speedKmh >= 18.0) 8.0 else 6.0
            "vehicle" -> 1.5      // sitting burnt cals
            else      -> 1.0
        }
        // Example: 5 km walked in 1 h at 70 kg gives 5.0 km/h and MET 4.5, so 4.5 × 70 × 1 = 315.
        return met * weightKg * durationH
    }

    /** Age in years from the birth year; null when missing or outside 1..150. */
    fun age(profile: UserProfileEntity?): Int? {
        val by = profile?.birthYear ?: return null
        val now = Calendar.getInstance().get(Calendar.YEAR)
        // Only calendar years are compared, so before the birthday the result is one too high;
        // someone born this year gets 0 and therefore null.
        return (now - by).takeIf { it in 1..150 }
    }

    // ─── BMI ─────────────────────────────────────────────────────────────

    fun bmi(profile: UserProfileEntity?): Float? {
        val w = profile?.weightKg ?: return null
        val h = profile.heightCm ?: return null
        // Prevents dividing by zero. Example: 70 kg at 175 cm gives 70 / 1.75² ≈ 22.9.
        if (h <= 0) return null
        val m = h / 100f
        return w / (m * m)
    }
}
