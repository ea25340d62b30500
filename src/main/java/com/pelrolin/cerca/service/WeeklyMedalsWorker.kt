package com.pelrolin.cerca.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelrolin.cerca.R
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import com.pelrolin.cerca.ui.CircleFitnessActivity
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Reto semanal de pasos: cada lunes a las 9:00 el usuario recibe UNA
 * notificación por círculo con el podio de la semana anterior:
 *  - "Ganaste la semana de pasos" + "Oro para ti con N pasos".
 *  - "Ganó la semana: <nombre> con N pasos" + su puesto esa semana.
 *  - "Esta semana empieza de cero: a por el oro" si no hubo pasos — nunca
 *    muestres «puesto 0».
 * Tocar lleva a CircleFitnessActivity con el círculo concreto.
 */
class WeeklyMedalsWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val id = CercaIdentityStore.identity.value ?: return Result.success()
        if (!(id.registered && id.token.isNotBlank())) return Result.success()
        // Solo los lunes se notifica; cualquier otro día el Worker termina sin hacer nada.
        if (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK)
            != java.util.Calendar.MONDAY
        ) return Result.success()
        // Antes de consultar las medallas se sube el día de ayer entero.
        val todayStart = FitnessUploadWorker.todayBoundsMs().first
        try {
            FitnessUploadWorker.uploadDay(
                ctx, todayStart - 24 * 60 * 60 * 1000L, todayStart - 1,
            )
        } catch (e: Throwable) {
            // Un fallo en la subida no impide notificar el podio.
        }
        // Missing permission ends with success instead of retry, but the upload has already run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return Result.success()

        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, "Reto de la semana", NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "Quién ganó la semana de pasos en tus círculos, los lunes a las 9:00"
                },
            )
        }

        val api = CercaApi(token = id.token)
        // Spanish grouping, for example 12345 becomes "12.345".
        val fmt = NumberFormat.getIntegerInstance(Locale("es", "ES"))
        // Without the circle list nothing is posted, and the retry also repeats the upload of
        // yesterday.
        val circles = api.listCircles().getOrNull() ?: return Result.retry()
        for (c in circles) {
            // A failed request or an empty podium skips only this circle. The other circles are
            // still notified.
            val m = api.fitnessMedals(c.circleId).getOrNull() ?: continue
            val winner = m.lastPodium.firstOrNull() ?: continue
            if (m.week.size < 2) continue
            // This takes the first word of the trimmed name, so "Ana María" becomes "Ana". A blank
            // name gives an empty string.
            val first = winner.displayName.trim().split(" ").first()
            val iWon = winner.deviceId == id.deviceId ||
                (m.myLastPosition == 1 && (m.myLastSteps ?: 0) > 0)
            val title = if (iWon) {
                "Ganaste la semana de pasos"
            } else {
                "Ganó la semana: $first con ${fmt.format(winner.steps)} pasos"
            }
            val me = when {
                iWon ->
                    "Oro para ti con ${fmt.format(winner.steps)} pasos"
                // The position is shown only with more than zero steps. Null or zero steps fall
                // through to the fresh-start text, so «puesto 0» never appears.
                m.myLastPosition != null && (m.myLastSteps ?: 0) > 0 ->
                    "Tú quedaste ${m.myLastPosition}º con ${fmt.format(m.myLastSteps ?: 0)} pasos"
                else -> "Esta semana empieza de cero: a por el oro"
            }
            val podium = m.lastPodium.joinToString("\n") { r ->
                val medal = when (r.place) { 1 -> "Oro"; 2 -> "Plata"; else -> "Bronce" }
                "$medal · ${r.displayName.trim()} · ${fmt.format(r.steps)} pasos"
            }
            // A separate request code per circle stops circles from sharing one PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras.
            val open = PendingIntent.getActivity(
                ctx, ("medals:${c.circleId}").hashCode(),
                Intent(ctx, CircleFitnessActivity::class.java)
                    .putExtra("circle_id", c.circleId)
                    .putExtra("circle_role", c.role)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ms_emoji_events)
                .setContentTitle(if (circles.size > 1) "$title · ${c.name}" else title)
                .setContentText(me)
                .setStyle(NotificationCompat.BigTextStyle().bigText("$me\n\n$podium"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // The id matches the PendingIntent request code. Next Monday's notice for the same
            // circle replaces this one, and each circle keeps its own.
            nm.notify(("medals:${c.circleId}").hashCode(), notification)
        }
        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "cerca_weekly_medals"
        private const val CHANNEL = "weekly_medals"

        /**
         * Primer disparo = el próximo lunes estrictamente posterior a ahora,
         * a las 9:00 hora local.
         */
        fun initialDelayMs(nowMs: Long): Long {
            val cal = Calendar.getInstance()
            cal.timeInMillis = nowMs
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            cal.set(Calendar.HOUR_OF_DAY, 9)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            while (cal.timeInMillis <= nowMs) {
                // Setting the day to Monday can move the date earlier in the current week, so
                // whole weeks are added until the time is strictly after now. For example, at
                // Monday 10:00 the date lands on today at 9:00, one week is added, and the result
                // is 6 d 23 h.
                cal.add(Calendar.WEEK_OF_YEAR, 1)
            }
            return cal.timeInMillis - nowMs
        }
    }
}
