package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.ui.MomentsActivity

/**
 * Push de momentos: "moment" (alguien publicó fotos) y "moment_comment" (comentaron uno).
 * Datos: circle_id, name y, si hay, caption / text. Al tocar se abren los momentos del círculo.
 */
object MomentNotifier {
    private const val CHANNEL = "cerca_moments"

    fun post(ctx: Context, data: Map<String, String>) {
        val circleId = data["circle_id"] ?: return
        val name = data["name"].orEmpty().ifBlank { "Alguien" }
        val comment = data["kind"] == "moment_comment"
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Momentos", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Fotos y comentarios de tu círculo" })
        }
        val open = Intent(ctx, MomentsActivity::class.java).putExtra(MomentsActivity.EXTRA_CIRCLE_ID, circleId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(ctx, circleId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val text = if (comment) data["text"] ?: "Ha comentado un momento" else data["caption"]?.ifBlank { null } ?: "Ha compartido fotos nuevas"
        nm.notify(("moment:$circleId").hashCode(), NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (comment) "💬 $name" else "📷 $name")
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build())
    }
}
