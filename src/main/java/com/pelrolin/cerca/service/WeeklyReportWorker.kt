package com.pelrolin.cerca.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelrolin.cerca.db.ParkingRepository
import java.util.Calendar

/**
 * Worker que genera el resumen semanal todos los domingos a las 21:00 hora
 * local y publica una notificación con el resumen.
 */
class WeeklyReportWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val now = System.currentTimeMillis()

        // Generar el reporte
        val reportId = WeeklyReportGenerator.generateAndStore(applicationContext, now)

        // Notificación con el resumen
        val repo = ParkingRepository.get(applicationContext)
        // A null report skips the notification and achievements, but pruning still runs and the
        // work still succeeds.
        val report = repo.weeklyReportById(reportId)
        if (report != null) {
            WeeklyReportNotifier.post(applicationContext, report)
            AchievementEngine.evaluateWeeklyReport(applicationContext, report)
        }

        // Rolling delete: eliminar reports más viejos que 26 semanas sin marcar
        val oldDate = now - 26L * 7 * 86_400_000L
        // The cutoff is 26 × 7 × 86,400,000 = 15,724,800,000 ms before now.
        ParkingRepository.get(applicationContext).pruneOldNonKeptReports(oldDate)

        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "cerca_weekly_report"

        // Domingo 21:00
        const val REPORT_HOUR = 21
        const val REPORT_MINUTE = 0

        /** Calcula ms hasta el próximo domingo a REPORT_HOUR:REPORT_MINUTE. */
        fun initialDelayMs(nowMs: Long): Long {
            // Uses the default time zone, so 21:00 is local wall-clock time.
            val cal = Calendar.getInstance().apply {
                firstDayOfWeek = Calendar.MONDAY
                timeInMillis = nowMs
            }
            // Avanzar al próximo domingo (o hoy si ya es domingo)
            val daysUntilSunday = (Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7
            // Calendar.SUNDAY is 1, so on a Wednesday (4) this adds (1 - 4 + 7) % 7 = 3 days, and
            // on a Sunday it adds 0.
            cal.add(Calendar.DAY_OF_MONTH, daysUntilSunday)
            cal.set(Calendar.HOUR_OF_DAY, REPORT_HOUR)
            cal.set(Calendar.MINUTE, REPORT_MINUTE)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            // Si hoy ya pasó la hora del reporte, apuntar al domingo de la semana siguiente
            if (cal.timeInMillis <= nowMs) cal.add(Calendar.DAY_OF_MONTH, 7)
            // Always positive and at most seven days. At exactly Sunday 21:00:00.000 the <= check
            // pushes the target a full week ahead instead of returning 0.
            return cal.timeInMillis - nowMs
        }
    }
}
