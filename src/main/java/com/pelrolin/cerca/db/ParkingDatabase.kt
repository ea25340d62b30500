package com.pelrolin.cerca.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ParkingEntity::class, RouteEntity::class, RoutePointEntity::class, PlaceEntity::class,
        SharedRouteEntity::class, WeeklyReportEntity::class, UserProfileEntity::class, AchievementEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class ParkingDatabase : RoomDatabase() {
    abstract fun parkingDao(): ParkingDao
    abstract fun routeDao(): RouteDao
    abstract fun routePointDao(): RoutePointDao
    abstract fun placeDao(): PlaceDao
    abstract fun sharedRouteDao(): SharedRouteDao
    abstract fun weeklyReportDao(): WeeklyReportDao
    abstract fun userProfileDao(): UserProfileDao
    abstract fun achievementDao(): AchievementDao

    companion object {
        @Volatile
        private var INSTANCE: ParkingDatabase? = null

        fun get(ctx: Context): ParkingDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(ctx.applicationContext, ParkingDatabase::class.java, "parking.db")
                .build().also { INSTANCE = it }
        }
    }
}
