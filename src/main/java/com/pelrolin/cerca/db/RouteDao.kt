package com.pelrolin.cerca.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Times are Unix epoch milliseconds, since pruneStale compares them with strftime('%s','now') *
 * 1000. A route is open while end_ms is NULL.
 */
@Dao
interface RouteDao {
    /**
     * Returns the new row id, which updateProgress and close later target.
     */
    @Insert suspend fun insert(entity: RouteEntity): Long

    @Query("SELECT * FROM routes WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): RouteEntity?

    // Actualiza el progreso EN VIVO (snapshot frecuente) de una ruta abierta.
    @Query("UPDATE routes SET distance_m = :distanceM, steps = :steps, moving_ms = :movingMs, mode = :mode WHERE id = :id")
    suspend fun updateProgress(id: Long, distanceM: Double, steps: Int, movingMs: Long, mode: String?)

    // Cierra la ruta al finalizar, guardando totales y el desglose de pasos por fuente.
    @Query("UPDATE routes SET end_ms = :endMs, distance_m = :distanceM, steps = :steps, moving_ms = :movingMs, mode = :mode, steps_detector = :stepsDetector, steps_counter = :stepsCounter, steps_source = :stepsSource WHERE id = :id")
    suspend fun close(id: Long, endMs: Long, distanceM: Double, steps: Int, movingMs: Long, mode: String?, stepsDetector: Int? = null, stepsCounter: Int? = null, stepsSource: String? = null)

    // ¿Hay alguna ruta todavía "en curso"? (end_ms IS NULL) → reanudar esa.
    @Query("SELECT * FROM routes WHERE end_ms IS NULL ORDER BY start_ms DESC LIMIT 1")
    suspend fun openSession(): RouteEntity?

    // TODAS las rutas en curso (end_ms IS NULL). Normalmente ≤1.
    @Query("SELECT * FROM routes WHERE end_ms IS NULL")
    suspend fun openRoutes(): List<RouteEntity>


    /**
     * BETWEEN includes both bounds and end_ms is not checked, so routes still open that started in
     * range are returned too.
     */
    @Query("SELECT * FROM routes WHERE start_ms BETWEEN :startMs AND :endMs ORDER BY start_ms DESC")
    suspend fun closedInRange(startMs: Long, endMs: Long): List<RouteEntity>

    // Limpieza: cierra cualquier ruta que lleve abierta más de 6 h (sin hora de fin)
    // → no se queda ninguna eternamente en curso.
    @Query("UPDATE routes SET end_ms = (strftime('%s','now') - 21600) * 1000 WHERE end_ms IS NULL AND start_ms < (strftime('%s','now') - 21600) * 1000")
    suspend fun pruneStale()

    /**
     * Room re-emits the whole list after every change to routes, with the newest start first.
     */
    @Query("SELECT * FROM routes ORDER BY start_ms DESC")
    fun observeAll(): Flow<List<RouteEntity>>

    // Flujo reactivo del historial de un DÍA: rutas que empezaron en ese día, con distancia
    // mínima >= minDist (filtra paradas vacías). ORDER BY start_ms DESC = más reciente primero.
    @Query("SELECT * FROM routes WHERE start_ms BETWEEN :fromMs AND :toMs AND distance_m >= :minDist ORDER BY start_ms DESC")
    fun observeDay(fromMs: Long, toMs: Long, minDist: Double): Flow<List<RouteEntity>>

    /** Trayectos en coche cerrados desde [sinceMs] con distancia ≥ [minDist], con el primer y el
     *  último punto de cada uno; el más antiguo primero. */
    @Query("SELECT r.id AS id, r.start_ms AS startMs, " +
        "(SELECT lat FROM route_points WHERE routeId = r.id ORDER BY timestamp ASC LIMIT 1) AS fromLat, " +
        "(SELECT lng FROM route_points WHERE routeId = r.id ORDER BY timestamp ASC LIMIT 1) AS fromLng, " +
        "(SELECT lat FROM route_points WHERE routeId = r.id ORDER BY timestamp DESC LIMIT 1) AS toLat, " +
        "(SELECT lng FROM route_points WHERE routeId = r.id ORDER BY timestamp DESC LIMIT 1) AS toLng " +
        "FROM routes r WHERE r.mode = 'vehicle' AND r.end_ms IS NOT NULL AND r.start_ms >= :sinceMs " +
        "AND r.distance_m >= :minDist ORDER BY r.start_ms ASC")
    suspend fun vehicleTripEnds(sinceMs: Long, minDist: Double): List<TripEnds>

    /**
     * An unknown id deletes nothing and does not fail.
     */
    @Query("DELETE FROM routes WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Only rows with a strictly earlier start_ms are removed, so a route starting exactly at
     * beforeMs is kept. Open routes are deleted as well.
     */
    @Query("DELETE FROM routes WHERE start_ms < :beforeMs")
    suspend fun deleteBefore(beforeMs: Long)

    @Query("DELETE FROM routes")
    suspend fun deleteAll()
}
