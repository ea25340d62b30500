package com.pelrolin.cerca.service

import android.content.Context
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.RouteEntity
import com.pelrolin.cerca.db.UserProfileEntity
import com.pelrolin.cerca.db.WeeklyReportEntity
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Generador On-Device del Reporte de Actividad Semanal.
 *
 * Toma las rutas cerradas de una semana calendario (lunes–domingo),
 * agrupa por modo, calcula métricas y devuelve un resumen estructurado
 * en JSON. NO envía datos a ningún servidor; todo se queda en el dispositivo.
 *
 * Los modos son:
 *   - "vehicle"  → vehículo
 *   - "walking"  → a pie
 *   - "cycling"  → a bicicleta
 *   - "running"  → corriendo
 *
 * El JSON resultante tiene esta estructura:
 * ```json
 * {
 *   "weekStartMs": ...,
 *   "weekEndMs": ...,
 *   "generatedMs": ...,
 *   "modes": {
 *     "vehicle": { "routeCount": 5, "distanceM": 42000.0, "movingMs": ..., "steps": 0,
 *                  "maxSpeedMs": 33.3, "avgSpeedMs": 8.05,
 *                  "speedingFixes": 2, "fixesWithLimit": 15,
 *                  "kcal": ..., "routes": [ ... ] },
 *     "walking": { ... },
 *     "cycling": { ... },
 *     "running": { ... }
 *   },
 *   "totals": { "routeCount": 12, "distanceM": 57000.0, "movingMs": ..., "kcal": 2400.0 },
 *   "daily": [
 *      { "dayOffset": 0, "steps": 1200, "kcal": 85.0 },
 *      ...
 *   ]
 * }
 * ```
 */
object WeeklyReportGenerator {

    const val MODE_VEHICLE = "vehicle"
    const val MODE_WALKING = "walking"
    const val MODE_CYCLING = "cycling"
    const val MODE_RUNNING = "running"

    /**
     * Genera (o regenera) el reporte JSON para la semana que contiene [anchorMs]
     * y lo guarda. Devuelve el valor de [ParkingRepository.saveWeeklyReport].
     */
    suspend fun generateAndStore(context: Context, anchorMs: Long): Long = withContext(Dispatchers.IO) {
        val (startMs, endMs) = weekBounds(anchorMs)
        val repo = ParkingRepository.get(context)

        val routes = repo.closedRoutesInRange(startMs, endMs)
        val profile = repo.getUserProfile()

        val json = JSONObject()
        json.put("weekStartMs", startMs)
        json.put("weekEndMs", endMs)
        json.put("generatedMs", System.currentTimeMillis())

        // ── Métricas por modo ──
        val modesJson = JSONObject()
        for (modeId in listOf(MODE_VEHICLE, MODE_WALKING, MODE_CYCLING, MODE_RUNNING)) {
            modesJson.put(modeId, buildModeSummary(repo, routes, modeId, profile))
        }
        json.put("modes", modesJson)

        // ── Totales ──
        val totalsJson = JSONObject()
        totalsJson.put("routeCount", routes.size)
        // Totals cover every route in range, including any whose mode is not one of the four
        // above, so they can exceed the sum of the modes.
        totalsJson.put("distanceM", routes.sumOf { it.distanceMeters.toDouble() })
        totalsJson.put("movingMs", routes.sumOf { it.movingMs })
        totalsJson.put("kcal", routes.sumOf { FitCalculator.caloriesForRoute(it, profile) })
        json.put("totals", totalsJson)

        // ── Desglose diario ──
        val dailyJson = buildDailySeries(routes, startMs, profile)
        json.put("daily", dailyJson)

        // Reusing the stored id makes a regeneration target the same week's row; 0 is used when
        // none exists.
        val existing = repo.weeklyReportByWeekStart(startMs)
        val entity = WeeklyReportEntity(
            id = existing?.id ?: 0L,
            weekStartMs = startMs,
            weekEndMs = endMs,
            generatedMs = System.currentTimeMillis(),
            contentJson = json.toString(),
            // Preservar la marca de "guardar" del usuario si el reporte ya existe.
            kept = existing?.kept ?: false,
        )
        repo.saveWeeklyReport(entity)
    }

    /** Obtiene los bounds (lunes 00:00 → domingo 23:59:59.999) de la semana que contiene [anchorMs]. */
    fun weekBounds(anchorMs: Long): Pair<Long, Long> {
        // Uses the device's default time zone, so bounds are local midnights.
        val cal = Calendar.getInstance()
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.timeInMillis = anchorMs
        // Retrocede hasta el lunes
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        // Calendar numbers SUNDAY as 1 and MONDAY as 2, so adding 7 before the modulo keeps the
        // result in 0..6. Sunday gives (1 - 2 + 7) % 7 = 6 days back, and Wednesday (4) gives 2.
        val daysFromMonday = (dow - Calendar.MONDAY + 7) % 7
        cal.add(Calendar.DAY_OF_MONTH, -daysFromMonday)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.add(Calendar.DAY_OF_MONTH, 7)
        // Next Monday 00:00 minus 1 ms. Adding calendar days keeps local wall-clock time, so a
        // week crossing a daylight-saving change spans 167 or 169 hours.
        val end = cal.timeInMillis - 1 // domingo 23:59:59.999
        return start to end
    }

    // ── Resumen por modo ──────────────────────────────────────────────────

    internal suspend fun buildModeSummary(
        repo: ParkingRepository,
        allRoutes: List<RouteEntity>,
        mode: String,
        profile: UserProfileEntity?,
    ): JSONObject {
        val routes = allRoutes.filter { it.mode == mode }
        val r = JSONObject()
        val routesArr = JSONArray()

        var totalDist = 0.0
        var totalMoving = 0L
        var totalSteps = 0L
        var totalKcal = 0.0
        var totalSpeedingFixes = 0
        var totalFixesWithLimit = 0
        var totalMaxSpeed = 0.0
        val speedSamples = mutableListOf<Double>()

        for (route in routes) {
            totalDist += route.distanceMeters
            totalMoving += route.movingMs
            totalSteps += route.steps

            // Velocidad máxima y media; adherencia al límite solo para vehicle
            val speedStats = speedStats(repo, route.id)
            if (speedStats.first > totalMaxSpeed) totalMaxSpeed = speedStats.first
            // Routes with no usable speed are left out. The mode average is the plain mean of
            // per-route averages, not weighted by distance: routes at 10 and 20 m/s give 15
            // whatever their lengths.
            if (speedStats.second > 0) speedSamples.add(speedStats.second)

            // Speed-limit adherence is computed only for vehicle routes; other modes report 0 of 0
            // and skip the extra points query.
            val (excesos, withLimit) = if (mode == MODE_VEHICLE) speedingCount(repo, route.id) else 0 to 0
            totalSpeedingFixes += excesos
            totalFixesWithLimit += withLimit
            val kcal = FitCalculator.caloriesForRoute(route, profile)
            totalKcal += kcal

            // Datos por ruta (compactos)
            val routeJson = JSONObject()
            routeJson.put("routeId", route.id)
            routeJson.put("startMs", route.startMs)
            // An open route without endMs is written as 0.
            routeJson.put("endMs", route.endMs ?: 0L)
            routeJson.put("distanceM", route.distanceMeters)
            routeJson.put("movingMs", route.movingMs)
            routeJson.put("steps", route.steps)
            routeJson.put("maxSpeedMs", speedStats.first)
            routeJson.put("avgSpeedMs", speedStats.second)
            routeJson.put("speedingFixes", excesos)
            routeJson.put("fixesWithLimit", withLimit)
            routeJson.put("kcal", kcal)
            routesArr.put(routeJson)
        }

        r.put("routeCount", routes.size)
        r.put("distanceM", totalDist)
        r.put("movingMs", totalMoving)
        r.put("steps", totalSteps)
        r.put("maxSpeedMs", totalMaxSpeed)
        r.put("avgSpeedMs", if (speedSamples.isEmpty()) 0.0 else speedSamples.average())
        r.put("speedingFixes", totalSpeedingFixes)
        r.put("fixesWithLimit", totalFixesWithLimit)
        r.put("kcal", totalKcal)
        r.put("routes", routesArr)

        return r
    }

    // ── Serie diaria (7 días) ─────────────────────────────────────────────

    internal fun buildDailySeries(
        routes: List<RouteEntity>,
        weekStartMs: Long,
        profile: UserProfileEntity?,
    ): JSONArray {
        val dayMs = 24L * 60 * 60 * 1000
        val steps = LongArray(7)
        val kcal = DoubleArray(7)

        for (route in routes) {
            // Days are fixed 24-hour slices from weekStartMs, clamped to 0..6, so a route starting
            // before or after the week lands on the first or last day. For example, a start 30 h
            // after weekStartMs gives 30 / 24 = 1, so dayOffset 1.
            val dayIdx = ((route.startMs - weekStartMs) / dayMs).toInt().coerceIn(0, 6)
            steps[dayIdx] += route.steps
            kcal[dayIdx] += FitCalculator.caloriesForRoute(route, profile)
        }

        val arr = JSONArray()
        for (i in 0 until 7) {
            val day = JSONObject()
            day.put("dayOffset", i)
            day.put("steps", steps[i])
            day.put("kcal", kcal[i])
            arr.put(day)
        }
        return arr
    }

    // ── Stats de velocidad por ruta ───────────────────────────────────────

    private suspend fun speedStats(repo: ParkingRepository, routeId: Long): Pair<Double, Double> {
        val pts = repo.pointsFor(routeId)
        // Fewer than two points gives no segment, so both stats are 0.
        if (pts.size < 2) return 0.0 to 0.0

        val speeds = mutableListOf<Double>()
        for (i in 1 until pts.size) {
            val d = haversineM(pts[i - 1].lat, pts[i - 1].lng, pts[i].lat, pts[i].lng)
            val dt = (pts[i].timestamp - pts[i - 1].timestamp) / 1000.0
            // Only gaps strictly between 0 and 60 s count. Repeated or backwards timestamps and
            // pauses of a minute or more are skipped, so they never produce a speed. Values are in
            // m/s.
            if (dt > 0 && dt < 60) speeds.add(d / dt)
        }

        if (speeds.isEmpty()) return 0.0 to 0.0
        return speeds.max() to speeds.average()
    }

    /** Cuenta (fixes en exceso, fixes con límite de velocidad conocido) de una ruta. */
    suspend fun speedingCount(repo: ParkingRepository, routeId: Long): Pair<Int, Int> {
        val pts = repo.pointsFor(routeId)
        var speeding = 0
        var withLimit = 0
        for (p in pts) {
            val limit = p.speedLimitKmh
            if (limit != null) {
                withLimit++
                if ((p.speedMs ?: 0f) * 3.6f > limit * 1.1f) speeding++ // 10% de margen
            }
        }
        return speeding to withLimit
    }

    private fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // Great-circle distance in metres on a sphere of mean Earth radius.
        return r * 2 * Math.asin(Math.sqrt(a))
    }
}
