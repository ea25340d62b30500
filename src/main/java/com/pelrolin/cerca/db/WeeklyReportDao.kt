package com.pelrolin.cerca.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WeeklyReportDao {
    @Query("SELECT * FROM weekly_reports ORDER BY weekStartMs DESC")
    fun observeAll(): Flow<List<WeeklyReportEntity>>

    @Query("SELECT * FROM weekly_reports ORDER BY weekStartMs DESC")
    suspend fun all(): List<WeeklyReportEntity>

    @Query("SELECT * FROM weekly_reports WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): WeeklyReportEntity?

    @Query("SELECT * FROM weekly_reports WHERE weekStartMs = :weekStartMs LIMIT 1")
    suspend fun byWeekStart(weekStartMs: Long): WeeklyReportEntity?

    /** REPLACE: a regenerated report keeps its week's row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(r: WeeklyReportEntity): Long

    @Query("UPDATE weekly_reports SET kept = :kept WHERE id = :id")
    suspend fun setKept(id: Long, kept: Boolean)

    @Query("DELETE FROM weekly_reports WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM weekly_reports WHERE kept = 0 AND weekStartMs < :beforeMs")
    suspend fun pruneNonKeptBefore(beforeMs: Long)
}
