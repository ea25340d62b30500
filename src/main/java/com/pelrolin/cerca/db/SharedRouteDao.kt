/*
 * Room access to cached circle routes: upsert, a per-member day query and pruning by end time.
 */
package com.pelrolin.cerca.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SharedRouteDao {

    /**
     * BETWEEN includes both bounds; only startMs is tested, so a route is listed by its start
     * alone.
     */
    @Query("SELECT * FROM shared_routes WHERE circleId = :circleId AND ownerKey = :ownerKey AND startMs BETWEEN :fromMs AND :toMs ORDER BY startMs ASC")
    fun observeDay(circleId: String, ownerKey: String, fromMs: Long, toMs: Long): Flow<List<SharedRouteEntity>>

    /**
     * REPLACE keyed on shareId overwrites a share fetched again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(routes: List<SharedRouteEntity>)

    // Limpieza local de caché: borra las rutas terminadas antes de beforeMs.
    @Query("DELETE FROM shared_routes WHERE endMs < :beforeMs")
    suspend fun deleteBefore(beforeMs: Long)
}
