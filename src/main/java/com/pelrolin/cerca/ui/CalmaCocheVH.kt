package com.pelrolin.cerca.ui

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.ItvCalculator
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Tarjeta Calma de un coche: lo mismo que la tarjeta clásica, con las mismas acciones. */
class CalmaCocheVH(private val cont: LinearLayout) : RecyclerView.ViewHolder(cont) {
    private val es = Locale("es", "ES")
    private val fmt = DateTimeFormatter.ofPattern("d MMM yyyy", es)

    fun bind(row: CocheAdapter.Row, onAction: (String, CocheStore.Vehicle) -> Unit, overflow: (android.view.View, CocheStore.Vehicle) -> Unit) {
        val ctx = cont.context; val k = CalmaTheme; val v = row.vehicle
        fun d(n: Int) = k.dp(ctx, n)
        cont.removeAllViews()
        cont.background = k.card(ctx, 22f); k.elevate(cont, 1.5f)
        cont.setPadding(d(18), d(16), d(12), d(14))
        val head = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(k.text(ctx, v.nick, 19f, k.fg, 800))
            listOf(v.make, v.year.takeIf { it > 0 }?.toString()).filterNot { it.isNullOrBlank() }.joinToString(" · ")
                .takeIf { it.isNotEmpty() }?.let { addView(k.text(ctx, it, 13f, k.mutedFg, 600)) }
        }, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(k.icon(ctx, R.drawable.ms_more_horiz, k.mutedFg, 24).apply {
            contentDescription = "Más acciones"; setOnClickListener { overflow(this, v) }
        }, LinearLayout.LayoutParams(d(36), d(36)))
        cont.addView(head)
        line("%,d km · %s".format(es, v.km, CocheStore.FuelType.label(v.fuelType)), k.primary, mono = true)
        row.nextItv?.let { val days = ItvCalculator.daysUntil(it)
            line("ITV: ${it.format(fmt)} · " + (if (days < 0) "caducada" else "en $days días") + if (v.nextItvDate == null) " · estimada" else "", if (days <= 30) k.coral else k.fg)
        } ?: line("Sin fecha de ITV", k.mutedFg)
        if (v.insuranceJson != null) {
            val ins = v.insuranceExpires; val phone = v.insuranceField("phone")
            val what = listOfNotNull(v.insuranceField("company"), v.insuranceField("coverage")).ifEmpty { listOf("Seguro") }
            val text = listOfNotNull("🛡️ " + what.joinToString(" · "), ins?.let { "Vence ${it.format(fmt)}" }, phone?.let { "📞 Asistencia: $it" })
            val tv = line(text.joinToString("\n"), if (ins != null && ItvCalculator.daysUntil(ins) <= 30) k.coral else k.fg)
            // Tap → el marcador con el teléfono de asistencia, como en la tarjeta clásica.
            if (phone != null) tv.setOnClickListener {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' }))) }
            }
        }
        val mant = row.topStatuses.map { s -> "${s.type.icon} ${s.type.label}" + (s.daysRemaining?.let { " · $it días" } ?: "") +
            (s.kmRemaining?.let { " · %,d km".format(es, it) } ?: "") }
        line(if (mant.isEmpty()) "✅ Mantenimiento al día" else mant.joinToString("\n"), k.fg)
        if (row.neverDone.isNotEmpty()) line("Sin registro: " + row.neverDone.joinToString(", ") { it.type.label }, k.mutedFg)
        row.lastOil?.let { line("Aceite: $it", k.mutedFg) }
        if (row.consumoLines.isNotEmpty()) line(row.consumoLines.joinToString("\n"), k.mutedFg)
        if (row.openFaults.isNotEmpty()) line("Averías sin resolver (${row.openFaults.size}): ${row.openFaults.joinToString(", ")}", k.coral)
        val actions = LinearLayout(ctx).apply { setPadding(0, d(10), 0, 0) }
        if (v.pendingKm > 0) {
            line("📡 +${v.pendingKm} km detectados por GPS · ¿confirmas?", k.fg)
            actions.addView(pill("Confirmar", true) { onAction("confirmkm", v) })
            actions.addView(pill("Descartar", false) { onAction("discardkm", v) })
        }
        actions.addView(pill("Servicio", true) { onAction("service", v) })
        actions.addView(pill("Editar", false) { onAction("edit", v) })
        cont.addView(actions)
        cont.setOnClickListener { onAction("edit", v) }
    }

    private fun line(s: String, color: Int, mono: Boolean = false): TextView =
        CalmaTheme.text(cont.context, s, 13.5f, color, 600, mono).also {
            cont.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = CalmaTheme.dp(cont.context, 6) })
        }

    private fun pill(label: String, primary: Boolean, onClick: () -> Unit): TextView {
        val ctx = cont.context; val k = CalmaTheme
        return k.text(ctx, label, 13.5f, if (primary) k.primaryFg else k.fg, 700).apply {
            background = k.rounded(ctx, if (primary) k.primary else k.muted, 999f)
            setPadding(k.dp(ctx, 14), k.dp(ctx, 8), k.dp(ctx, 14), k.dp(ctx, 8))
            isClickable = true; setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = k.dp(ctx, 8) }
        }
    }
}
