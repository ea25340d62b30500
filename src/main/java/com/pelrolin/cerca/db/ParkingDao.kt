package com.pelrolin.cerca.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ParkingDao {
    /** Newest first: the first row is the latest parking. */
    @Query("SELECT * FROM parkings ORDER BY timestamp DESC, id DESC")
    fun observeAll(): Flow<List<ParkingEntity>>

    @Query("SELECT * FROM parkings ORDER BY timestamp DESC, id DESC LIMIT 1")
    suspend fun latest(): ParkingEntity?

    /** REPLACE, so an undone delete can put the same row back under its id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(p: ParkingEntity): Long

    @Query("DELETE FROM parkings WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM parkings WHERE timestamp < :beforeMs")
    suspend fun deleteBefore(beforeMs: Long)

    @Query("DELETE FROM parkings")
    suspend fun deleteAll()

    @Query("UPDATE parkings SET address = :address WHERE id = :id")
    suspend fun updateAddress(id: Long, address: String)

    @Query("SELECT * FROM parkings WHERE address IS NULL OR TRIM(address) = '' ORDER BY timestamp DESC")
    suspend fun withoutAddress(): List<ParkingEntity>
}
