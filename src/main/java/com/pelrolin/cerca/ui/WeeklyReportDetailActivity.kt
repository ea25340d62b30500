/*
 * Shows one stored weekly report, picked by the id in the launching intent, and lets the user
 * keep, share or delete it. The record is loaded on the IO dispatcher, cached in `report`, and its
 * JSON content is turned into plain text: totals, one block per travel mode, and a daily step bar
 * chart, with every stored achievement appended. The button handlers all read the cached `report`,
 * so they do nothing until loading has finished. Sharing sends the report text without the
 * achievements.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.AchievementEntity
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.WeeklyReportEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class WeeklyReportDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_REPORT_ID = "report_id"
    }

    /**
     * Stays null until the load coroutine finishes, and the button handlers return early while it
     * is null. The keep handler replaces it with a copy after each toggle.
     */
    private var report: WeeklyReportEntity? = null

    /**
     * SimpleDateFormat is not thread-safe. Both formatters are used only inside main-thread
     * coroutine code and click handlers, never inside the IO blocks.
     */
    private val hdrFmt  = SimpleDateFormat("d MMM yyyy", Locale("es", "ES"))
    private val dateFmt = SimpleDateFormat("EEE d MMM HH:mm", Locale("es", "ES"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_report_detail)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val reportId = intent.getLongExtra(EXTRA_REPORT_ID, -1)
        // A missing extra yields the default -1, so a launch without a valid id closes the screen
        // at once.
        if (reportId <= 0) { finish(); return }

        val repo = ParkingRepository.get(this)

        val content  = findViewById<TextView>(R.id.content)
        val btnKeep  = findViewById<MaterialButton>(R.id.btn_keep)
        val btnShare = findViewById<MaterialButton>(R.id.btn_share)
        val btnDel   = findViewById<MaterialButton>(R.id.btn_delete)

        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { repo.weeklyReportById(reportId) }
            // The report may have been deleted since the list was shown. A null result closes the
            // screen instead of showing empty content.
            if (r == null) { finish(); return@launch }
            report = r

            toolbar.title    = "Semana del ${hdrFmt.format(Date(r.weekStartMs))}"
            toolbar.subtitle = "Generado ${dateFmt.format(Date(r.generatedMs))}"

            // All stored achievements are listed below the report
            val achievements = withContext(Dispatchers.IO) { repo.allAchievements() }
            // If the JSON can't be parsed, formatReport returns a fallback message, and the
            // achievements are still appended after it.
            content.text = formatReport(r) + formatAchievements(achievements)
            renderKeepButton(btnKeep, r.kept)
        }

        btnKeep.setOnClickListener {
            val r = report ?: return@setOnClickListener
            // The new state is derived from the cached copy, not re-read from the database. The
            // copy made after the write keeps repeated taps alternating.
            val newKept = !r.kept
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { repo.setWeeklyReportKept(r.id, newKept) }
                report = r.copy(kept = newKept)
                renderKeepButton(btnKeep, newKept)
                Toast.makeText(
                    this@WeeklyReportDetailActivity,
                    if (newKept) "Guardado — no se borrará al hacerse viejo"
                    else "Ya no está guardado — se podará al pasar 6 meses",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        btnShare.setOnClickListener {
            val r = report ?: return@setOnClickListener
            val text = formatReport(r) // report text only, without achievements
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT,
                    "Cerca — informe semanal del ${hdrFmt.format(Date(r.weekStartMs))}")
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(send, "Compartir informe"))
        }

        btnDel.setOnClickListener {
            val r = report ?: return@setOnClickListener
            AlertDialog.Builder(this)
                .setTitle("Borrar informe")
                .setMessage(
                    "El informe de esa semana se borrará. " +
                    "Si necesitas rehacerlo, hazlo con el botón «Generar de esta semana» en la lista."
                )
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Borrar") { _, _ ->
                    lifecycleScope.launch {
                        // finish runs only after the delete has completed on IO, so the list
                        // screen does not reopen with a stale row.
                        withContext(Dispatchers.IO) { repo.deleteWeeklyReport(r.id) }
                        finish()
                    }
                }
                .show()
        }
    }

    /**
     * The label and star icon (on or off) mirror the kept flag, and the handlers call this after
     * every change of it.
     */
    private fun renderKeepButton(b: MaterialButton, kept: Boolean) {
        if (kept) {
            b.text = "Guardado"
            b.setIconResource(android.R.drawable.btn_star_big_on)
        } else {
            b.text = "Guardar"
            b.setIconResource(android.R.drawable.btn_star_big_off)
        }
    }

    // ── Formatting ──────────────────────────────────────────────────────────

    private fun formatReport(r: WeeklyReportEntity): String {
        // Missing required keys throw JSONException, so the whole report collapses to the fallback
        // text. These are modes, totals, or the vehicle, walking and cycling modes. The running
        // mode is optional and skipped when absent.
        return try {
            val root  = JSONObject(r.contentJson)
            val modes = root.getJSONObject("modes")
            val sb = StringBuilder()
            sb.append("Semana del ${hdrFmt.format(Date(r.weekStartMs))} al ${hdrFmt.format(Date(r.weekEndMs))}\n")
            val totals = root.getJSONObject("totals")
            sb.append("Total rutas: ${totals.getInt("routeCount")}  ·  distancia: ${km(totals.getDouble("distanceM"))}")
            val totalKcal = totals.optDouble("kcal", 0.0)
            // Calories are left out when the key is absent or the value is zero or less.
            if (totalKcal > 0) sb.append("  ·  ${totalKcal.toInt()} kcal")
            sb.append("\n\n")
            appendMode(sb, modes.getJSONObject("vehicle"),  "🚗 Conducción", showSpeed = true)
            appendMode(sb, modes.getJSONObject("walking"),  "🚶 Andando",    showSteps = true)
            modes.optJSONObject("running")?.let { appendMode(sb, it, "🏃 Corriendo", showSpeed = true, showSteps = true) }
            appendMode(sb, modes.getJSONObject("cycling"),  "🚴 En bici",     showSpeed = true)
            appendDailyChart(sb, root.optJSONArray("daily"), r.weekStartMs)
            sb.toString()
        } catch (e: Exception) {
            "No se pudo leer el informe."
        }
    }

    private fun formatAchievements(list: List<AchievementEntity>): String {
        if (list.isEmpty()) return ""
        val sb = StringBuilder()
        sb.append("\n🏆 Logros conseguidos\n")
        for (a in list) {
            sb.append("   ${a.emoji}  ${a.title}\n")
            sb.append("      ${a.description}\n")
            sb.append("      Desbloqueado ${hdrFmt.format(Date(a.unlockedAt))}\n")
        }
        return sb.toString()
    }

    private fun appendDailyChart(sb: StringBuilder, arr: JSONArray?, weekStartMs: Long) {
        if (arr == null || arr.length() == 0) return
        // Index 0 is labelled Monday, and entries past the seventh get "?".
        val daysLabels = arrayOf("L", "M", "X", "J", "V", "S", "D")
        val steps = LongArray(arr.length())
        var maxSteps = 0L
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            steps[i] = it.getLong("steps")
            if (steps[i] > maxSteps) maxSteps = steps[i]
        }
        // When every day has zero steps the chart is skipped entirely, which also avoids dividing
        // by zero below.
        if (maxSteps == 0L) return
        sb.append("📊 Pasos por día\n")
        val barWidth = 20
        for (i in 0 until arr.length()) {
            // Integer division truncates. With a max of 10000 and 2500 steps, 2500*20/10000 = 5
            // filled cells and 15 dots, and the busiest day always fills all 20.
            val filled = if (maxSteps > 0) (steps[i] * barWidth / maxSteps).toInt() else 0
            val bar    = "█".repeat(filled) + "·".repeat(barWidth - filled)
            val day    = daysLabels.getOrNull(i) ?: "?"
            // "%,d" groups digits according to the device's default locale, not the Spanish locale
            // used for dates.
            sb.append("   $day  $bar  ${"%,d".format(steps[i])}\n")
        }
        sb.append("\n")
    }

    private fun appendMode(sb: StringBuilder, m: JSONObject, title: String,
                           showSpeed: Boolean = false, showSteps: Boolean = false) {
        // A mode with no routes is omitted completely, title included.
        if (m.getInt("routeCount") == 0) return
        sb.append("$title\n")
        sb.append("   Rutas:            ${m.getInt("routeCount")}\n")
        sb.append("   Distancia:        ${km(m.getDouble("distanceM"))}\n")
        sb.append("   Tiempo en marcha: ${hms(m.getLong("movingMs") / 1000)}\n")
        if (showSpeed) {
            // Speeds are stored in m/s, and multiplying by 3.6 gives km/h. For example, 25 m/s
            // shows as "90 km/h".
            sb.append("   Vel. máxima:      ${"%.0f km/h".format(m.getDouble("maxSpeedMs") * 3.6)}\n")
            sb.append("   Vel. media:       ${"%.0f km/h".format(m.getDouble("avgSpeedMs") * 3.6)}\n")
            val excesos = m.optInt("speedingFixes", 0)
            val withLimit = m.optInt("fixesWithLimit", 0)
            if (withLimit > 0) {
                // This is the share of fixes that had a known limit and were over it. For example,
                // 12 of 300 gives "4%". The line is skipped when no fix had a limit, which avoids
                // dividing by zero.
                val pct = excesos * 100.0 / withLimit
                sb.append("   Excesos velocidad: $excesos (${"%.0f".format(pct)}% de $withLimit mediciones)\n")
            }
        }
        if (showSteps) {
            val steps = m.getLong("steps")
            if (steps > 0) sb.append("   Pasos:            $steps\n")
        }
        val kcal = m.optDouble("kcal", 0.0)
        if (kcal > 0) sb.append("   Calorías:         ${kcal.toInt()} kcal\n")

        val routes = m.getJSONArray("routes")
        if (routes.length() > 0) {
            sb.append("   Detalle:\n")
            // Only the first five routes are shown, in stored order. With 8 routes, the line below
            // adds "… y 3 más".
            val show = minOf(routes.length(), 5)
            for (i in 0 until show) {
                val r = routes.getJSONObject(i)
                val d     = Date(r.getLong("startMs"))
                val distS = km(r.getDouble("distanceM"))
                val vmx   = r.getDouble("maxSpeedMs") * 3.6
                val exc   = r.optInt("speedingFixes", 0)
                // "%8s" right-aligns the distance in eight characters so the rows line up.
                sb.append("     · ${dateFmt.format(d)}   ${"%8s".format(distS)}")
                if (showSpeed) sb.append("   máx ${vmx.toInt()} km/h")
                if (showSpeed && exc > 0) sb.append("  ⚠ ${exc}×")
                sb.append("\n")
            }
            if (routes.length() > 5) sb.append("     · … y ${routes.length() - 5} más\n")
        }
        sb.append("\n")
    }

    /**
     * Distances below 1000 m are truncated to whole metres, for example 850.7 shows as "850 m".
     * Larger values get one decimal in km, for example 1234 shows as "1.2 km", using the default
     * locale's decimal separator.
     */
    private fun km(m: Double): String =
        if (m < 1000) "${m.toInt()} m" else "%.1f km".format(m / 1000)

    private fun hms(sec: Long): String {
        // Only the two largest units are shown. For example, 3725 s gives h=1 and mi=2, so the
        // result is "1h 2m" and the 5 s are dropped.
        val h = sec / 3600; val mi = (sec % 3600) / 60; val s = sec % 60
        return when {
            h > 0  -> "${h}h ${mi}m"
            mi > 0 -> "${mi}m ${s}s"
            else   -> "${s}s"
        }
    }
}
