package com.pelrolin.cerca.assistant

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelrolin.cerca.family.ActiveCircleStore

/**
 * Worker en segundo plano que recalcula los avisos de mantenimiento del
 * círculo activo persistido ([ActiveCircleStore]) mediante
 * [CocheModule.refreshAvisos]. Sin círculo activo no hace nada; si el
 * recálculo falla, pide reintento.
 */
class AvisosWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    companion object {
        /** Nombre único del trabajo. */
        const val UNIQUE_NAME = "cerca_avisos_worker"
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // With no persisted active circle this counts as success, so WorkManager does not schedule
        // retries.
        val circleId = ActiveCircleStore.get(ctx) ?: return Result.success()
        return try {
            CocheModule.refreshAvisos(ctx, circleId)
            Result.success()
        } catch (e: Exception) {
            // Any Exception from the refresh asks WorkManager to retry under its backoff policy.
            Result.retry()
        }
    }
}
