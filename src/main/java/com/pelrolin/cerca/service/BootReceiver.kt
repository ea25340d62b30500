package com.pelrolin.cerca.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Arranca el servicio de detección en primer plano al recibir el aviso de arranque.
 */
class BootReceiver : BroadcastReceiver() {
    /**
     * startForegroundService obliges DetectionService to call startForeground promptly, or the
     * system stops it.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val service = Intent(context, DetectionService::class.java).setAction("com.pelrolin.cerca.START")
        context.startForegroundService(service)

        // Programa también la comprobación periódica del latido del servicio.
        val heartbeat = PeriodicWorkRequestBuilder<ServiceHeartbeatWorker>(
            15L, TimeUnit.MINUTES,
        ).build()
        // KEEP leaves an already-scheduled heartbeat untouched, so each boot doesn't restart its
        // 15-minute period, which is WorkManager's minimum.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "cerca-service-heartbeat", ExistingPeriodicWorkPolicy.KEEP, heartbeat,
        )
        // Android drops every geofence on reboot.
        PlaceGeofenceManager.refreshAll(context)
    }
}
