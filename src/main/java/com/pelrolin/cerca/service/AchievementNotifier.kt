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
        // Using the achievement id as the request code keeps each PendingIntent distinct. Android
        // 12+ requires a mutability flag.
        val pending = PendingIntent.getActivity(
            context, ach.id.toInt(), openIntent,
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
        // Each achievement gets its own notification id. For example, id 5 posts as 8005, so a new
        // unlock does not replace an earlier one.
        mgr.notify(NOTIF_ID_BASE + ach.id.toInt(), n)
    }

    private const val NOTIF_ID_BASE = 8000
}
