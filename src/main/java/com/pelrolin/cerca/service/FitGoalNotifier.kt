/*
 * Posts a local notification saying the daily step goal was reached, and tapping it opens
 * WeeklyReportsActivity. postGoalReached calls ensureChannel first, so the channel exists before
 * notify runs on Android 8 and later.
 */
package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.pelrolin.cerca.R
import com.pelrolin.cerca.ui.WeeklyReportsActivity

/**
 * Posts a celebratory local notification when the user crosses
 * their daily step goal.
 */
object FitGoalNotifier {

    const val CH_FIT_GOALS = "cerca_fit_goals"
    /**
     * Every post uses this one ID, so a newer goal notification replaces the older one instead of
     * stacking.
     */
    private const val NOTIF_ID = 6001

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early once the channel is registered, so calling this before every post costs
        // little.
        if (nm.getNotificationChannel(CH_FIT_GOALS) != null) return
        nm.createNotificationChannel(NotificationChannel(
            CH_FIT_GOALS,
            "Metas de fitness",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Aviso al cumplir tu meta diaria de pasos, retos familiares, etc."
        })
    }

    /** Fires the "meta cumplida" notification, opening the weekly reports on tap. */
    fun postGoalReached(context: Context, steps: Int, goal: Int) {
        ensureChannel(context)
        // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TOP drops activities
        // stacked above an existing WeeklyReportsActivity.
        val open = Intent(context, WeeklyReportsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent across
        // posts.
        val pi = PendingIntent.getActivity(
            context, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(context, CH_FIT_GOALS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("🎉 ¡Meta diaria cumplida!")
            .setContentText("Has dado $steps pasos. Objetivo: $goal.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Has dado $steps pasos hoy — has superado tu objetivo de $goal.\n\n¡Sigue así!"
            ))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, notif)
    }
}
