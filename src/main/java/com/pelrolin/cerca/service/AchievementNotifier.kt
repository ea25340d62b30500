package com.pelrolin.cerca.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.AchievementEntity
import com.pelrolin.cerca.ui.WeeklyReportsActivity

object AchievementNotifier {
    fun post(context: Context, ach: AchievementEntity) {
        // On Android 8+ a notification is not shown unless its channel exists.
        FitGoalNotifier.ensureChannel(context)
        val openIntent = Intent(context, WeeklyReportsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The engine posts the entity it built before the insert (id 0), so the unique code gives
        // the id: each PendingIntent stays distinct. Android 12+ requires a mutability flag.
        val key = ach.code.hashCode()
        val pending = PendingIntent.getActivity(
            context, key, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(context, "cerca_fit_goals")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("${ach.emoji} ¡Logro desbloqueado!")
            .setContentText(ach.title)
            .setStyle(NotificationCompat.BigTextStyle().bigText("${ach.title}\n\n${ach.description}"))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each achievement gets its own notification id, so a new unlock does not replace an
        // earlier one.
        mgr.notify(key, n)
    }
}
