/*
 * Runs as a one-off background job that asks DestinoProbable for ranked destination guesses and
 * posts a single notification about the first one. enqueue schedules it as unique work that waits
 * for a network connection. doWork makes sure the channel exists, then picks one of two
 * notification shapes from the first guess's fuente: a calendar link at the current time, or a
 * DestinoActivity card with "Ir" and "Otro" actions plus the other guesses as alternatives. Both
 * shapes post under the same ID, so a newer notice replaces an older one, and both disappear after
 * DROP_AFTER_MS.
 */
package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.DestinoProbable
import com.pelrolin.cerca.ui.DestinoActivity

/**
 * «¿Vas a X?» al subir al coche: avisa del destino probable, con la tarjeta
 * lista para abrir el navegador (DestinoActivity).
 */
class DestinoWorker(ctx: Context, params: WorkerParameters)
    : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // If proponer throws, it is treated as no guesses, so the job ends quietly instead of
        // failing or retrying.
        val ps = runCatching { DestinoProbable.proponer(ctx) }.getOrDefault(emptyList())
        val primary = ps.firstOrNull() ?: return Result.success()   // sin apuesta: no avisa
        // The channel is created before any notification is built, so the first post after install
        // already has a channel to go to.
        ensureChannel(ctx)

        // This guess has no place to drive to, so it links to the calendar and gets no
        // DestinoActivity intents.
        if (primary.fuente == "agenda_sin_sitio") {
            // Evento de agenda sin sitio: abre la agenda en la hora actual,
            // sin «Ir» ni destino.
            val openAgenda = PendingIntent.getActivity(
                ctx, 84002,
                Intent(Intent.ACTION_VIEW,
                    CalendarContract.CONTENT_URI.buildUpon()
                        .appendPath("time")
                        .appendPath(System.currentTimeMillis().toString())
                        .build()
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val texto = primary.porque
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ms_event)
                .setContentTitle("Tienes «${primary.name}»")
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setContentIntent(openAgenda)
                .setAutoCancel(true)
                .setTimeoutAfter(DROP_AFTER_MS)
                .build()
            // If notification permission is missing, the post is dropped but the job still reports
            // success, so WorkManager does not retry it.
            try {
                NotificationManagerCompat.from(ctx).notify(ID, n)
            } catch (se: SecurityException) { /* permiso de notificaciones revocado */ }
            return Result.success()
        }

        // For example, driveMin 12 gives the title "¿Vas a X? · 12 min", and a null driveMin adds
        // nothing.
        val min = primary.driveMin?.let { " · $it min" } ?: ""
        // For guesses A, B and C, alt is "B o C" and the text becomes "<porque>. ¿O a B o C?".
        // With a single guess the question is left out.
        val alt = ps.drop(1).joinToString(" o ") { it.name }
        val texto = primary.porque + if (alt.isBlank()) "" else ". ¿O a $alt?"

        // The request codes ID, ID + 1 and the calendar's 84002 keep the three PendingIntents
        // apart. FLAG_UPDATE_CURRENT refreshes their extras with the current guesses.
        val ir = PendingIntent.getActivity(ctx, ID,
            DestinoActivity.irIntent(ctx, primary, ps),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val otro = PendingIntent.getActivity(ctx, ID + 1,
            DestinoActivity.otroIntent(ctx, ps),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ms_directions_car)
            .setContentTitle("¿Vas a ${primary.name}?$min")
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setContentIntent(ir)
            .addAction(0, "Ir", ir)
            .addAction(0, "Otro", otro)
            .setAutoCancel(true)
            .setTimeoutAfter(DROP_AFTER_MS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(ID, n)
        } catch (se: SecurityException) { /* permiso de notificaciones revocado */ }
        return Result.success()
    }

    companion object {
        /**
         * The notification ID is also the base of the PendingIntent request codes.
         */
        const val ID = 84000
        private const val UNIQUE = "cerca_destino"
        private const val CHANNEL = "cerca_destino_v1"
        // A los 20 min sin contestar, se quita.
        private const val DROP_AFTER_MS = 20L * 60 * 1000

        /**
         * KEEP drops this request while a job under UNIQUE is still pending or running, so
         * repeated calls give one notification.
         */
        fun enqueue(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(DestinoWorker::class.java)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                UNIQUE, ExistingWorkPolicy.KEEP, req)
        }

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is only created when it is absent, so changing its name or importance
            // here does not affect an existing install.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL, "¿Vas a…? (al subir al coche)",
                    NotificationManager.IMPORTANCE_DEFAULT)
                    .apply {
                        description = "Al empezar a ir en coche, a dónde vas " +
                                      "seguramente, con el navegador listo"
                    })
            }
        }
    }
}
