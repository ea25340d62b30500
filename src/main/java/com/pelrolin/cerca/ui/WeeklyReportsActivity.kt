/*
 * Shows the stored weekly reports as a list of cards, kept current by collecting the repository's
 * reactive flow, and opens a detail screen when a card is tapped or when the launching intent
 * names a report id. The floating button generates and stores a report for the current time off
 * the main thread, then hands the stored row to the achievement engine before a toast confirms. A
 * separate background job asks the speed limit downloader to install its database and shows a long
 * toast only when that call reports a fresh install.
 */
package com.pelrolin.cerca.ui

import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.db.ParkingRepository
import com.pelrolin.cerca.db.WeeklyReportEntity
import com.pelrolin.cerca.service.AchievementEngine
import com.pelrolin.cerca.service.SpeedLimitDbDownloader
import com.pelrolin.cerca.service.WeeklyReportGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

/**
 * Historial de informes semanales.
 * Observa la lista reactiva desde el repositorio y delega la navegación al detalle.
 */
class WeeklyReportsActivity : AppCompatActivity() {

    /**
     * Formats both ends of each card's week range as day plus short Spanish month, in the device's
     * default time zone.
     */
    private val fmt = SimpleDateFormat("d MMM", Locale("es", "ES"))
    /**
     * Card taps reuse openDetail, the same launcher used for the intent-requested report.
     */
    private val adapter = ReportAdapter(::openDetail)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_reports)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        val empty = findViewById<TextView>(R.id.empty)

        val repo = ParkingRepository.get(this)
        lifecycleScope.launch {
            // Each emission replaces the whole list; the empty-state text is visible only when the
            // list has no rows.
            repo.weeklyReports().collectLatest { rows ->
                adapter.submitList(rows)
                empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE

                // Open the report requested through the intent extra, only once
                val focusId = intent.getLongExtra(EXTRA_FOCUS_REPORT_ID, -1L)
                // The default of -1 and any non-positive id mean no report was requested.
                if (focusId > 0) {
                    // The extra is removed before searching, so later emissions never reopen the
                    // detail, even when the id was absent from this emission.
                    intent.removeExtra(EXTRA_FOCUS_REPORT_ID)
                    rows.indexOfFirst { it.id == focusId }.takeIf { it >= 0 }
                        ?.let { openDetail(rows[it]) }
                }
            }
        }

        findViewById<ExtendedFloatingActionButton>(R.id.fab_generate).setOnClickListener {
            lifecycleScope.launch {
                val id = withContext(Dispatchers.IO) {
                    // Generation, lookup and achievement evaluation all run on IO; evaluation is
                    // skipped when the new row cannot be read back. The list itself changes only
                    // through the repository flow.
                    val reportId = WeeklyReportGenerator.generateAndStore(this@WeeklyReportsActivity, System.currentTimeMillis())
                    repo.weeklyReportById(reportId)?.let { r -> AchievementEngine.evaluateWeeklyReport(this@WeeklyReportsActivity, r) }
                    reportId
                }
                Toast.makeText(this@WeeklyReportsActivity, "Informe de esta semana generado", Toast.LENGTH_SHORT).show()
            }
        }

        // Background download of the speed limit DB; notify when it has just been installed.
        lifecycleScope.launch(Dispatchers.IO) {
            // The toast is switched to the main dispatcher and appears only when this call has
            // just installed the database.
            val installedNow = SpeedLimitDbDownloader.ensureInstalled(this@WeeklyReportsActivity)
            if (installedNow) withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@WeeklyReportsActivity,
                    "Base de datos de límites descargada — los próximos trayectos incluirán excesos de velocidad",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * The detail screen receives the report id under the "report_id" extra.
     */
    private fun openDetail(r: WeeklyReportEntity) {
        startActivity(
            Intent(this, WeeklyReportDetailActivity::class.java)
                .putExtra("report_id", r.id),
        )
    }

    private inner class ReportAdapter(
        private val onClick: (WeeklyReportEntity) -> Unit,
    ) : ListAdapter<WeeklyReportEntity, ReportAdapter.VH>(DIFF) {

        inner class VH(val v: View) : RecyclerView.ViewHolder(v) {
            val weekRange: TextView = v.findViewById(R.id.week_range)
            val summary: TextView = v.findViewById(R.id.summary)
            val keptBadge: TextView = v.findViewById(R.id.kept_badge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_weekly_report, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = getItem(position)
            holder.weekRange.text = "${fmt.format(Date(r.weekStartMs))} — ${fmt.format(Date(r.weekEndMs))}"
            holder.summary.text = shortSummary(r.contentJson)
            holder.keptBadge.visibility = if (r.kept) View.VISIBLE else View.GONE
            // The listener is set on every bind so a recycled view always opens its current row.
            holder.v.setOnClickListener { onClick(r) }
        }
    }

    companion object {
        const val EXTRA_FOCUS_REPORT_ID = "focus_report_id"

        val DIFF = object : DiffUtil.ItemCallback<WeeklyReportEntity>() {
            // Rows are matched by id; a matched row is rebound when equals reports a difference.
            override fun areItemsTheSame(a: WeeklyReportEntity, b: WeeklyReportEntity) = a.id == b.id
            override fun areContentsTheSame(a: WeeklyReportEntity, b: WeeklyReportEntity) = a == b
        }

        /** Resumen de la card leído del propio JSON. */
        internal fun shortSummary(contentJson: String): String {
            return try {
                // The JSON needs a "modes" object holding vehicle, walking and cycling objects,
                // each with routeCount and distanceM; any missing key or malformed text lands in
                // the catch and yields an empty summary.
                val m = JSONObject(contentJson).getJSONObject("modes")
                val parts = mutableListOf<String>()
                // Only modes with at least one route add a part, in vehicle, walking, cycling
                // order; e.g. 3 vehicle routes over 12345 m and no others give a single "12.3 km"
                // part.
                m.getJSONObject("vehicle").let { if (it.getInt("routeCount") > 0) parts.add("\uD83D\uDE97 ${km(it.getDouble("distanceM"))}") }
                m.getJSONObject("walking").let { if (it.getInt("routeCount") > 0) parts.add("\uD83D\uDEB6 ${km(it.getDouble("distanceM"))}") }
                m.getJSONObject("cycling").let { if (it.getInt("routeCount") > 0) parts.add("\uD83D\uDEB4 ${km(it.getDouble("distanceM"))}") }
                if (parts.isEmpty()) "Sin actividad" else parts.joinToString("  ·  ")
            } catch (_: Exception) { "" }
        }

        /**
         * Below 1000 the metres are truncated, so 999.9 gives "999 m"; 1000 and above give one
         * decimal in the default locale, so 12345 gives "12.3 km".
         */
        private fun km(m: Double) = if (m < 1000) "${m.toInt()} m" else "%.1f km".format(m / 1000.0)
    }
}
