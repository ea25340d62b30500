package com.pelrolin.cerca.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface RoutePointDao {

    /**
     * Returns the generated row id.
     */
    @Insert
    suspend fun insert(point: RoutePointEntity): Long

    @Insert
    suspend fun insertAll(points: List<RoutePointEntity>)

    /**
     * Oldest first, so consecutive rows trace the path. pointsForRoutes has no ORDER BY, so its
     * rows come in no guaranteed order.
     */
    @Query("SELECT * FROM route_points WHERE routeId = :routeId ORDER BY timestamp ASC")
    suspend fun pointsFor(routeId: Long): List<RoutePointEntity>

    // Puntos de varias rutas de una vez.
    @Query("SELECT * FROM route_points WHERE routeId IN (:routeIds)")
    suspend fun pointsForRoutes(routeIds: List<Long>): List<RoutePointEntity>

    // Timestamp del último punto de la ruta.
    @Query("SELECT timestamp FROM route_points WHERE routeId = :routeId ORDER BY timestamp DESC LIMIT 1")
    suspend fun lastTimestampFor(routeId: Long): Long?

    // Cuántos puntos tiene una ruta.
    @Query("SELECT COUNT(*) FROM route_points WHERE routeId = :routeId")
    suspend fun countFor(routeId: Long): Int
}
