/*
 * Reads a weekly report's JSON and unlocks up to six achievements whose thresholds the report
 * meets and whose codes the repository does not yet hold. Each check looks its code up in the
 * repository and adds a candidate to a list; only after all checks are the candidates inserted one
 * by one. A notification goes out only for a candidate that unlockAchievement reports as unlocked.
 * Missing JSON sections or fields count as zero, so a partial report just unlocks fewer
 * achievements. JSON that cannot be parsed makes the call return without touching the repository.
 */
package com.pelrolin.cerca.service

import android.content.Context
import com.pelrolin.cerca.db.AchievementEntity
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.WeeklyReportEntity
import org.json.JSONObject

// Evalúa logros a partir de un informe semanal. Varios se derivan del agregado
// por modos (bici, correr, conducción limpia...).
object AchievementEngine {

    suspend fun evaluateWeeklyReport(context: Context, report: WeeklyReportEntity) {
        val repo = ParkingRepository.get(context)
        // A malformed contentJson yields null here, and the method returns before any lookup or
        // insert.
        val json = runCatching { JSONObject(report.contentJson) }.getOrNull() ?: return
        // One timestamp is shared by every achievement unlocked in this call.
        val now = System.currentTimeMillis()
        val toAdd = mutableListOf<AchievementEntity>()

        val summary = json

        // 1) Primer reporte
        if (repo.achievementByCode("first_weekly") == null) {
            toAdd += AchievementEntity(
                code = "first_weekly", title = "Primera semana",
                description = "Tu primer informe semanal está listo.",
                unlockedAt = now, emoji = "🎉"
            )
        }

        // 2) Caminata de 50 km: peatón en la semana >= 50 km
        val walking = summary.optJSONObject("modes")?.optJSONObject("walking")
        // optDouble falls back to 0.0 when the key is absent, and a null walking object also gives
        // 0.0.
        val walkingM = walking?.optDouble("distanceM", 0.0) ?: 0.0
        // The threshold is in metres: 50_000 m is 50 km, so 49,999.9 does not qualify.
        if (walkingM >= 50_000 && repo.achievementByCode("weekly_50km_walk") == null) {
            toAdd += AchievementEntity(
                code = "weekly_50km_walk", title = "Semana peatonal",
                description = "Andaste más de 50 km en una semana.",
                unlockedAt = now, emoji = "🚶"
            )
        }

        // 3) 70 K pasos
        val steps = walking?.optLong("steps", 0L) ?: 0L
        // 70,000 steps over 7 days is the 10,000-per-day average the description mentions.
        if (steps >= 70_000L && repo.achievementByCode("weekly_70k_steps") == null) {
            toAdd += AchievementEntity(
                code = "weekly_70k_steps", title = "70K pasos en una semana",
                description = "Un 10K de media al día durante 7 días.",
                unlockedAt = now, emoji = "👟"
            )
        }

        // 4) Primer recorrido en bici: aparece una semana con bici detectada
        val bikeRoutes = summary.optJSONObject("modes")?.optJSONObject("cycling")?.optInt("routeCount", 0) ?: 0
        if (bikeRoutes > 0 && repo.achievementByCode("first_bike_ride") == null) {
            toAdd += AchievementEntity(
                code = "first_bike_ride", title = "Primera ruta en bici",
                description = "Bienvenido a los ciclistas de Cerca.",
                unlockedAt = now, emoji = "🚴"
            )
        }

        // 5) Primera carrera
        val runRoutes = summary.optJSONObject("modes")?.optJSONObject("running")?.optInt("routeCount", 0) ?: 0
        if (runRoutes > 0 && repo.achievementByCode("first_run") == null) {
            toAdd += AchievementEntity(
                code = "first_run", title = "Primera carrera",
                description = "Detectamos tu primer trayecto corriendo.",
                unlockedAt = now, emoji = "🏃"
            )
        }

        // 6) Conducción limpia una semana: al menos 3 rutas en vehículo, 30 fixes con límite
        // conocido y ninguno con exceso de velocidad
        val vehicle = summary.optJSONObject("modes")?.optJSONObject("vehicle")
        val speedingFixes = vehicle?.optInt("speedingFixes", 0) ?: 0
        val fixesWithLimit = vehicle?.optInt("fixesWithLimit", 0) ?: 0
        val vehicleRoutes = vehicle?.optInt("routeCount", 0) ?: 0
        // All three conditions must hold: 3 routes, 40 fixes with a limit and 0 speeding fixes
        // qualify, while 2 routes, 29 fixes or 1 speeding fix do not.
        val cleanDriving = vehicleRoutes >= 3 && fixesWithLimit >= 30 && speedingFixes == 0
        if (cleanDriving && repo.achievementByCode("clean_driving_week") == null) {
            toAdd += AchievementEntity(
                code = "clean_driving_week", title = "Conducción limpia",
                description = "Una semana entera conduciendo sin ningún exceso de velocidad.",
                unlockedAt = now, emoji = "🛡️"
            )
        }

        // Inserta los nuevos y notifica los que se desbloquean
        toAdd.forEach { ach ->
            if (repo.unlockAchievement(ach)) {
                // The notification is posted only when unlockAchievement returns true; a false
                // result skips it silently.
                AchievementNotifier.post(context, ach)
            }
        }
    }
}
