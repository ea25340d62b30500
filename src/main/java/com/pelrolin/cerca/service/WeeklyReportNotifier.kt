/*
 * Posts a notification when a weekly report is ready. Tapping it opens WeeklyReportsActivity
 * focused on that report. post first makes sure the channel exists, then builds a one-line summary
 * from the report's JSON. It notifies under an id derived from the report id.
 */
package com.pelrolin.cerca.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.WeeklyReportEntity
import com.pelrolin.cerca.ui.WeeklyReportsActivity
import org.json.JSONObject

object WeeklyReportNotifier {
    const val CH_REPORTS = "cerca_weekly_reports"
    private const val NOTIF_ID_BASE = 5000

    /**
     * Returns early when the channel already exists, so post can call this every time without
     * recreating it.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CH_REPORTS) != null) return
        val ch = NotificationChannel(
            CH_REPORTS,
            "Informes semanales",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        ch.description = "Resumen semanal de conducción, andar y bici"
        nm.createNotificationChannel(ch)
    }

    fun post(context: Context, report: WeeklyReportEntity) {
        ensureChannel(context)

        val summary = summarize(report)
        val intent = Intent(context, WeeklyReportsActivity::class.java).apply {
            putExtra("focus_report_id", report.id)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The request code is the report id, so each report keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same report is posted again.
        val pi = PendingIntent.getActivity(
            context,
            report.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notif = NotificationCompat.Builder(context, CH_REPORTS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Tu informe semanal está listo")
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is 5000 plus the report id (report 7 gives 5007), so posting the same report
        // again replaces its notification.
        nm.notify(NOTIF_ID_BASE + report.id.toInt(), notif)
    }

    private fun summarize(report: WeeklyReportEntity): String {
        // Malformed JSON or any missing mode or key falls back to the generic tap text.
        return try {
            val json = JSONObject(report.contentJson)
            val modes = json.getJSONObject("modes")
            val v = modes.getJSONObject("vehicle")
            val w = modes.getJSONObject("walking")
            val c = modes.getJSONObject("cycling")
            val parts = mutableListOf<String>()
            // Modes with zero routes are left out, and only the vehicle mode shows its trip count.
            // For example, 12500 m in 3 trips plus 800 m walking gives "🚗 12.5 km en 3 trayectos ·
            // 🚶 800 m".
            if (v.getInt("routeCount") > 0) parts.add("🚗 ${kmFor(v.getDouble("distanceM"))} en ${v.getInt("routeCount")} trayectos")
            if (w.getInt("routeCount") > 0) parts.add("🚶 ${kmFor(w.getDouble("distanceM"))}")
            if (c.getInt("routeCount") > 0) parts.add("🚴 ${kmFor(c.getDouble("distanceM"))}")
            if (parts.isEmpty()) "Esta semana no has registrado rutas." else parts.joinToString(" · ")
        } catch (_: Exception) { "Toca para ver el resumen de la semana" }
    }

    /**
     * Distances under 1000 m are truncated to whole metres (999.9 gives "999 m"). Longer ones get
     * one decimal in km (1500 gives "1.5 km"), and the separator follows the default locale.
     */
    private fun kmFor(m: Double): String =
        if (m < 1000) "${m.toInt()} m" else "%.1f km".format(m / 1000)
}
