package com.pelrolin.cerca.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Latido periódico (BootReceiver lo programa cada 15 min): vuelve a arrancar DetectionService
 * salvo con la detección en pausa. Un servicio ya en marcha solo recibe otro START.
 */
class ServiceHeartbeatWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        DetectionService.start(applicationContext)
        return Result.success()
    }
}
