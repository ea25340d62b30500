package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.pelrolin.cerca.R

/**
 * Push de seguridad de la familia: "sos" (alguien pide ayuda, con su ubicación), "sos_stop" (ya
 * está bien), "member_arrived" (llegó al lugar del aviso) y "member_battery" (le queda poca batería).
 * Datos: device_id, name y, según el tipo, lat/lng, place, battery.
 */
object SafetyNotifier {
    private const val CHANNEL = "cerca_safety"

    fun onPush(ctx: Context, data: Map<String, String>) {
        val kind = data["kind"] ?: return
        val who = data["name"].orEmpty().ifBlank { "Alguien" }
        val id = ("$kind:" + data["device_id"].orEmpty()).hashCode()
        val sosId = ("sos:" + data["device_id"].orEmpty()).hashCode()
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Seguridad de la familia", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "SOS, llegadas y batería baja de tu círculo" })
        }
        val b = NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true)
        when (kind) {
            "sos" -> {
                val lat = data["lat"]; val lng = data["lng"]
                b.setContentTitle("🆘 $who pide ayuda")
                    .setContentText(if (lat != null && lng != null) "Toca para ver dónde está" else "Llámale o ve a buscarle")
                    .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM).setOngoing(true)
                if (lat != null && lng != null) b.setContentIntent(PendingIntent.getActivity(ctx, sosId,
                    Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(who)})")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            "sos_stop" -> {
                nm.cancel(sosId)
                b.setContentTitle("✅ $who está bien").setContentText("Ha cancelado el aviso de emergencia")
            }
            "member_arrived" -> b.setContentTitle("📍 $who ha llegado").setContentText(data["place"].orEmpty().ifBlank { "Al lugar que pediste" })
            "member_battery" -> b.setContentTitle("🔋 $who tiene poca batería")
                .setContentText("Le queda un ${data["battery"].orEmpty()} %")
            else -> return
        }
        nm.notify(if (kind == "sos") sosId else id, b.build())
    }
}
