package com.pelrolin.cerca.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Informe semanal generado; [contentJson] guarda el informe completo como JSON. */
@Entity(tableName = "weekly_reports", indices = [Index("weekStartMs")])
data class WeeklyReportEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val weekStartMs: Long,
    val weekEndMs: Long,
    val generatedMs: Long,
    val contentJson: String,
    val kept: Boolean = false,
)
