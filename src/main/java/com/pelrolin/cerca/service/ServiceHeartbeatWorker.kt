package com.pelrolin.cerca.service

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Latido periódico (BootReceiver lo programa cada 15 min): vuelve a arrancar DetectionService
 * salvo con la detección en pausa. Un servicio ya en marcha solo recibe otro START.
 */
class ServiceHeartbeatWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        if (!DetectionPauseStore.isPaused(ctx)) {
            // Android 12+ may refuse a foreground start from the background; the next beat retries.
            runCatching {
                ctx.startForegroundService(Intent(ctx, DetectionService::class.java).setAction(DetectionService.ACTION_START))
            }
        }
        return Result.success()
    }
}
