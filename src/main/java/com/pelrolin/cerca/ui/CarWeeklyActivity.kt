package com.pelrolin.cerca.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pelrolin.cerca.assistant.CarWeekly
import com.pelrolin.cerca.assistant.CocheStore
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Resumen de los coches: la semana (esta, o la pasada con `last_week`) y lo que va de año. */
class CarWeeklyActivity : AppCompatActivity() {
    private val es = Locale("es", "ES")
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val last = intent.getBooleanExtra("last_week", false)
        title = if (last) "La semana pasada" else "Esta semana"
        val pad = (16 * resources.displayMetrics.density).toInt()
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        setContentView(ScrollView(this).apply { addView(box) })
        line("Calculando…", 15f)
        val (start, end) = if (last) CarWeekly.lastWeek() else CarWeekly.thisWeek()
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { CarWeekly.build(this@CarWeeklyActivity, start, end) }
            box.removeAllViews()
            val d = DateTimeFormatter.ofPattern("d MMM", es)
            line("${start.format(d)} – ${end.format(d)}", 20f, true)
            if (r.cars.isEmpty()) { line("Aún no tienes coches.", 15f); return@launch }
            line("Total: ${km(r.totalKm)} km · ${eur(r.totalEuros)}" +
                (r.totalSaving?.let { " · ahorro GLP ${eur(it)}" } ?: ""), 15f, true)
            for (c in r.cars) {
                line(c.car.vehicle.nick, 18f, true).setPadding(0, 24, 0, 0)
                period("Semana", c.week)
                period("Año", c.year)
                c.consumo.forEach { (f, l) -> line("Consumo ${CocheStore.FuelType.label(f)}: %.1f L/100 km".format(es, l), 14f) }
            }
            r.price95Source?.let { line("Precio de la gasolina para el ahorro: %.3f €/l (%s)".format(es, r.price95, it), 12f) }
        }
    }

    private fun period(name: String, p: CarWeekly.Period) {
        line("$name: ${km(p.km)} km${if (p.kmFromTrips) " (viajes)" else ""} · ${eur(p.euros)} · ${p.refuels} repostajes", 14f)
        for (f in p.fuels) line("   ${CocheStore.FuelType.label(f.fuel)}: %.1f L · %s".format(es, f.liters, eur(f.euros)), 13f)
        p.saving?.let { line("   Ahorro con GLP: ${eur(it.euros)}", 13f) }
    }

    private fun km(n: Int) = "%,d".format(es, n)
    private fun eur(v: Double) = "%.2f €".format(es, v)

    private fun line(text: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        this.text = text; textSize = size
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        box.addView(this)
    }
}
