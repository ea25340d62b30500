package com.pelrolin.cerca.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Logro desbloqueado; [code] es único. */
@Entity(tableName = "achievements", indices = [Index(value = ["code"], unique = true)])
data class AchievementEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val code: String,
    val title: String,
    val description: String,
    val emoji: String,
    val unlockedAt: Long,
)
