package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CarWeekly
import com.pelrolin.cerca.ui.CarWeeklyActivity
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * El resumen semanal del coche: cada lunes por la mañana, el resumen de la semana anterior
 * — km, gasto y, si lo hay, el ahorro del GLP.
 *
 * Sólo escribe la notificación si hubo actividad.
 */
class CarWeeklyWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val (monday, sunday) = CarWeekly.lastWeek() // el worker mira la semana que acaba de cerrarse
        // A failed build still returns success, so WorkManager doesn't retry and that week simply
        // gets no notification.
        val report = runCatching { CarWeekly.build(ctx, monday, sunday) }.getOrNull()
            ?: return Result.success()
        if (report.hasActivity) post(ctx, report)
        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "cerca_car_weekly"
        private const val CHANNEL = "cerca_car_weekly"
        private const val NOTIF_ID = 5900
        private val locale = Locale("es", "ES")

        /** Programa el resumen cada 7 días, arrancando en el próximo lunes a las 09:30. Idempotente. */
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<CarWeeklyWorker>(7, TimeUnit.DAYS)
                .setInitialDelay(initialDelayMs(LocalDateTime.now()), TimeUnit.MILLISECONDS)
                .build()
            // UPDATE applies this request to any work already under UNIQUE_NAME, so repeated calls
            // never stack duplicate weekly jobs.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        /** Milisegundos hasta el próximo lunes 09:30 (si ya es lunes pero pasó la hora, el de la
         *  semana que viene). Pura → testeable sin reloj. */
        fun initialDelayMs(now: LocalDateTime): Long {
            var target = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).withHour(9).withMinute(30).withSecond(0).withNano(0)
            // isAfter is strict, so Monday 09:30 exactly also rolls over. Monday 10:00 gives next
            // Monday, a delay of 6 d 23 h 30 min.
            if (!target.isAfter(now)) target = target.plusWeeks(1)
            return java.time.Duration.between(now, target).toMillis()
        }

        /** Cuerpo de la notificación. */
        fun summaryLine(r: CarWeekly.Report): String {
            val nf = NumberFormat.getIntegerInstance(locale)
            val bits = mutableListOf<String>()
            // Zero totals are left out rather than shown as "0 km" or "0 €".
            if (r.totalKm > 0) bits += "${nf.format(r.totalKm)} km"
            if (r.totalEuros > 0) bits += "${nf.format(Math.round(r.totalEuros))} €"
            // A null saving omits the LPG part. Anything under 0.5, including negatives, would
            // round to 0 €, so it reads as no saving instead.
            r.totalSaving?.let { s ->
                bits += if (s >= 0.5) "el GLP te ahorró ${nf.format(Math.round(s))} €" else "el GLP no te ahorró nada"
            }
            if (bits.isEmpty()) bits += "sin km ni repostajes"
            return bits.joinToString(" · ")
        }

        /** Título de la notificación según cuántos coches tuvieron actividad. */
        fun title(r: CarWeekly.Report): String =
            if (r.cars.count { it.week.hasActivity } > 1) "Tus coches esta semana" else "Tu coche esta semana"

        fun post(ctx: Context, r: CarWeekly.Report) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is created only once; later posts leave its existing settings alone.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Resumen semanal del coche", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "Los lunes: km, gasto y ahorro del GLP de la semana" },
                )
            }
            val open = Intent(ctx, CarWeeklyActivity::class.java)
                .putExtra("last_week", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // NOTIF_ID as request code with FLAG_UPDATE_CURRENT reuses one PendingIntent.
            // FLAG_IMMUTABLE is required from Android 12.
            val pi = PendingIntent.getActivity(ctx, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val body = summaryLine(r)
            // The fixed id replaces last week's notification instead of adding another.
            nm.notify(NOTIF_ID, NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ms_directions_car)
                .setContentTitle(title(r))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build())
        }
    }
}
