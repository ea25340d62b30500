package com.pelrolin.cerca.service

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.pelrolin.cerca.db.ParkingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Recibe ENTER/EXIT de las geofences `place-<id>` que registra [PlaceGeofenceManager].
 * ENTER marca el lugar como "dentro", anula una salida pendiente y avisa si el lugar lo pide;
 * EXIT solo agenda la confirmación diferida de [PlaceExitConfirm].
 */
class PlaceTransitionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        val ids = event.triggeringGeofences.orEmpty()
            .mapNotNull { it.requestId.removePrefix("place-").toLongOrNull() }
        if (ids.isEmpty()) return
        val transition = event.geofenceTransition
        val app = context.applicationContext
        val pending = goAsync()
        scope.launch {
            try {
                val places = ParkingRepository.get(app).allPlaces().filter { it.id in ids }
                for (place in places) when (transition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        val wasInside = PlaceInsideStore.isInside(app, place.id)
                        PlaceInsideStore.setInside(app, place.id, true)
                        PlaceExitConfirm.cancel(app, place.id)
                        // Only a real arrival alerts; re-registering while inside does not.
                        if (!wasInside && place.notifyOnEnter) {
                            val ch = NotificationHelper.placeEnterChannel(app, place.id, place.name, place.enterSoundUri)
                            post(app, (NOTIF_BASE + place.id).toInt(), ch, "Has llegado a ${place.name}")
                        }
                        HospitalQuiet.onTransition(app, place, true)
                    }
                    Geofence.GEOFENCE_TRANSITION_EXIT -> PlaceExitConfirm.schedule(app, place.id)
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val NOTIF_BASE = 30_000L
        private const val NOTIF_EXIT = 29_999
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Aviso de salida, tras confirmarla [PlaceExitConfirm]. */
        fun notifyExit(ctx: Context, placeName: String) {
            post(ctx.applicationContext, NOTIF_EXIT, NotificationHelper.CH_EVENTS, "Has salido de $placeName")
        }

        private fun post(ctx: Context, id: Int, channel: String, text: String) {
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
            val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
                PendingIntent.getActivity(ctx, id, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val n = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(open)
                .build()
            NotificationManagerCompat.from(ctx).notify(id, n)
        }
    }
}
