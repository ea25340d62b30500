package com.pelrolin.cerca.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelrolin.cerca.family.CercaApi
import com.pelrolin.cerca.family.CercaIdentityStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Sube los pasos del día al servidor para la clasificación del círculo. Periódico: cada
 * pasada reenvía el total de hoy (el servidor guarda el último por fecha).
 */
class FitnessUploadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val (from, to) = todayBoundsMs()
        return try {
            uploadDay(applicationContext, from, to)
            Result.success()
        } catch (e: Throwable) {
            Result.retry()
        }
    }

    companion object {
        const val UNIQUE_NAME = "cerca_fitness_upload"

        /** Medianoche local de hoy y el último ms del día. */
        fun todayBoundsMs(): Pair<Long, Long> {
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            return today.atStartOfDay(zone).toInstant().toEpochMilli() to
                today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
        }

        /**
         * Sube los pasos del día local que empieza en [fromMs] (hasta [toMs]): el mayor entre el
         * contador de la app y Health Connect. Sin cuenta, o sin dato de ese día, no hace nada.
         * Lanza la excepción del servidor si la subida falla.
         */
        suspend fun uploadDay(ctx: Context, fromMs: Long, toMs: Long) {
            val id = CercaIdentityStore.identity.value ?: return
            if (!id.registered || id.token.isBlank() || toMs < fromMs) return
            val day = Instant.ofEpochMilli(fromMs).atZone(ZoneId.systemDefault()).toLocalDate()
            val app = DailyStepsCounter.stepsForDay(ctx, day.toString())?.toLong()
            val hc = runCatching { HealthConnectManager.readStepsForDay(ctx, day) }.getOrNull()
            val steps = listOfNotNull(app, hc).maxOrNull() ?: return
            CercaApi(token = id.token).uploadFitnessDay(day.toString(), steps).getOrThrow()
        }
    }
}
