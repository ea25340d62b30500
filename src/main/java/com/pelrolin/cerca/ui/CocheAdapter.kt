/*
 * Renders each vehicle in the car list either as an inflated rich card or as a container built in
 * code for "calma" mode, depending on a flag fixed at construction. Callers precompute one Row per
 * vehicle and pass the list to submit, which replaces the stored list and rebinds every row.
 * onBindViewHolder then hands each Row to the matching holder. VH.bind turns dates, maintenance
 * statuses, insurance fields and pending GPS km into text, tints and visibility, and colours the
 * side band from Row.worstSeverityOrdinal. Inline buttons, card taps and overflow entries report
 * back through the single onAction callback as a string key plus the vehicle, and both holder
 * kinds share one overflow popup.
 */
package com.pelrolin.cerca.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.ItvCalculator
import com.pelrolin.cerca.assistant.MaintenanceCalculator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.min

/**
 * Diseño "tarjeta rica" para la lista Mi coche.
 *
 * Cada vehículo pinta en una card con:
 *  - banda lateral de color por severidad (semáforo crítico/alerta/avisar/ok)
 *  - nick grande + marca/año
 *  - tarjetas inline para próxima ITV y seguro con días-hasta + colores
 *  - bloque de mantenimiento compacto con los próximos vencimientos
 *  - chip del tipo de combustible con tinte
 *  - botones inline para las acciones más frecuentes (Servicio, Editar)
 *  - menú overflow (⋮) con el resto de acciones
 *
 * Recibe un callback `onAction(action, vehicle)`. La severidad del borde se
 * calcula aquí a partir del próximo vencimiento de mantenimiento + ITV.
 */
class CocheAdapter(
    private val dateFmt: DateTimeFormatter,
    private val onAction: (action: String, v: CocheStore.Vehicle) -> Unit,
    /** Modo "lista calma": pinta una tarjeta [CalmaCocheVH] en vez de la card
     *  rica; el desplegable reutiliza [VH.Companion.overflow] y el mismo `onAction`. */
    private val calma: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Datos pre-computados de cada vehículo; el adapter sólo se dedica a pintar.
     */
    data class Row(
        val vehicle: CocheStore.Vehicle,
        val topStatuses: List<MaintenanceCalculator.DueStatus>,
        val nextItv: LocalDate?,
        val consumoLines: List<String>,
        /** Última sustitución de aceite ya formateada; se muestra como línea
         *  informativa. */
        val lastOil: String? = null,
        /** Items planificables sin ningún registro en el historial. Vacía = no aplica. */
        val neverDone: List<MaintenanceCalculator.DueStatus> = emptyList(),
        /** Averías sin resolver (descripción); vacía = ninguna. */
        val openFaults: List<String> = emptyList()
    ) {
        /** Severidad agregada de la card (= la peor entre ITV y mantenimiento). */
        fun worstSeverityOrdinal(): Int {
            // ITV severity uses the same day thresholds as itvIcon and itvBannerColors. It never
            // yields 3, so a date more than 90 days away, or no date at all, ranks as 4, the
            // calmest value.
            val itvSev = nextItv?.let {
                val d = ItvCalculator.daysUntil(it)
                when {
                    d < 0 -> 0
                    d <= 30 -> 1
                    d <= 90 -> 2
                    else -> 4
                }
            } ?: 4
            // Items nunca revisados cuentan como la peor severidad: la card NO
            // debe verse "todo OK" cuando en realidad faltan revisiones.
            val mantSev = when {
                // A non-empty neverDone list forces 0 even when topStatuses holds only mild
                // entries.
                neverDone.isNotEmpty() -> 0
                topStatuses.isEmpty() -> 4
                else -> topStatuses.minOf { it.severity().ordinal }
            }
            // Lower means worse, so the minimum picks the most urgent side. For example, an ITV 20
            // days away gives 1 and a best maintenance ordinal of 2 gives 2, so the card reports
            // 1.
            return min(itvSev, mantSev)
        }
    }

    /**
     * Replaced wholesale by submit; positions in onBindViewHolder index straight into it.
     */
    private var items: List<Row> = emptyList()

    /**
     * Stores the given list as is and rebinds every row through notifyDataSetChanged, with no
     * per-item diffing.
     */
    fun submit(list: List<Row>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * Every row gets the same view type, because the choice depends only on the constructor flag
     * and never on the position.
     */
    override fun getItemViewType(position: Int): Int = if (calma) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            // The calma holder gets a bare vertical LinearLayout, match-parent wide and
            // wrap-content tall (-1, -2), and CalmaCocheVH fills it.
            val cont = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(-1, -2).apply {
                    bottomMargin = CalmaTheme.dp(parent.context, 28) // separa vehículos
                }
            }
            CalmaCocheVH(cont)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coche_card, parent, false)
            VH(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CalmaCocheVH) {
            // Calma rows get no date formatter, and their menu button is wired to the same popup
            // that the rich card uses.
            holder.bind(items[position], onAction) { anchor, v -> VH.overflow(anchor, v, onAction) }
        } else if (holder is VH) {
            holder.bind(items[position], dateFmt, onAction)
        }
    }
    override fun getItemCount() = items.size

    /**
     * Holders are recycled, so bind sets visibility, text and colours in both branches of every
     * conditional section. That keeps a row from showing banners left over from a previous
     * vehicle.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val card: CardView = v.findViewById(R.id.coche_card)
        private val severityBar: View = v.findViewById(R.id.severity_bar)
        private val nick: TextView = v.findViewById(R.id.coche_nick)
        private val makeYear: TextView = v.findViewById(R.id.coche_make_year)
        private val km: TextView = v.findViewById(R.id.coche_km)
        private val fuelChip: TextView = v.findViewById(R.id.coche_fuel_chip)

        private val itvBanner: TextView = v.findViewById(R.id.coche_itv_banner)
        private val insBanner: TextView = v.findViewById(R.id.coche_insurance_banner)
        private val mantLabel: TextView = v.findViewById(R.id.coche_mant_label)
        private val mant: TextView = v.findViewById(R.id.coche_mant)
        private val consumoBanner: TextView = v.findViewById(R.id.coche_consumo)

        private val pendingWrap: View = v.findViewById(R.id.coche_pending_wrap)
        private val pendingText: TextView = v.findViewById(R.id.coche_pending_text)
        private val btnConfirmKm: MaterialButton = v.findViewById(R.id.btn_confirm_km)
        private val btnDiscardKm: MaterialButton = v.findViewById(R.id.btn_discard_km)

        private val btnService: MaterialButton = v.findViewById(R.id.btn_service)
        private val btnEdit: MaterialButton = v.findViewById(R.id.btn_edit)
        private val btnMore: ImageButton = v.findViewById(R.id.btn_more)

        fun bind(row: Row, dateFmt: DateTimeFormatter, onAction: (String, CocheStore.Vehicle) -> Unit) {
            val v = row.vehicle

            // ── Header: nick grande + marca/año debajo ────────────────────
            nick.text = v.nick
            // Missing parts are skipped, so a blank make with year 2015 gives "2015", and with
            // neither part the line is hidden.
            val makeYearText = buildList {
                if (v.make.isNotBlank()) add(v.make)
                if (v.year > 0) add(v.year.toString())
            }.joinToString(" · ")
            makeYear.text = makeYearText
            makeYear.visibility = if (makeYearText.isEmpty()) View.GONE else View.VISIBLE
            // formatKm inserts dots every three digits from the right. For 1234567, the reversed
            // string "7654321" splits into "765", "432", "1", which joins and reverses back to
            // "1.234.567". Values below 1000, including negatives, stay plain.
            km.text = "${formatKm(v.km)} km"
            fuelChip.text = "⛽ ${CocheStore.FuelType.label(v.fuelType)}"
            fuelChip.backgroundTintList = ColorStateList.valueOf(fuelColor(v.fuelType))

            // ── Próxima ITV (banner inline con colores según días-hasta) ──
            val next = row.nextItv
            if (next != null) {
                val d = ItvCalculator.daysUntil(next)
                // When the vehicle has no stored ITV date, the shown date is a derived one from
                // the Row, so the text marks it as estimated.
                val estimSuffix = if (v.nextItvDate == null) " · estimada" else ""
                itvBanner.text = "${itvIcon(d)}  Próxima ITV: ${next.format(dateFmt)}  ·  ${daysLabel(d)}$estimSuffix"
                val (bg, fg) = itvBannerColors(d)
                itvBanner.backgroundTintList = ColorStateList.valueOf(bg)
                itvBanner.setTextColor(fg)
            } else {
                itvBanner.text = "🗓  Sin fecha de ITV — pulsa ⋮ · Actualizar ITV"
                itvBanner.backgroundTintList = ColorStateList.valueOf(0xFFF5F5F5.toInt())
                itvBanner.setTextColor(0xFF616161.toInt())
            }

            // ── Seguro: compañía/cobertura, vencimiento y asistencia ──────
            val lastOil = row.lastOil
            val ins = v.insuranceExpires
            // The insurance banner only appears when insurance data exists. The expiry date may
            // still be null, in which case only company, coverage and phone are shown.
            if (v.insuranceJson != null) {
                val parts = listOfNotNull(
                    v.insuranceField("company"),
                    v.insuranceField("coverage")
                )
                val d = ins?.let { ItvCalculator.daysUntil(it) }
                insBanner.text = buildString {
                    append("🛡️  ")
                    append(parts.ifEmpty { listOf("Seguro") }.joinToString(" · "))
                    // d is non-null here because it was computed from ins, which was just checked.
                    if (ins != null) append("\nVence ${ins.format(dateFmt)} · ${daysLabel(d!!)}")
                    val call = v.insuranceField("phone")
                    if (call != null) append("\n📞 Asistencia: $call")
                }
                // A missing expiry shares the colours of an expiry more than 30 days away. Only
                // expired and 30-days-or-less dates get their own colours.
                val (bg, fg) = when {
                    d == null -> 0xFFE3F2FD.toInt() to 0xFF0D47A1.toInt()       // azul
                    d < 0 -> 0xFFFFEBEE.toInt() to 0xFFB71C1C.toInt()
                    d <= 30 -> 0xFFFFF3E0.toInt() to 0xFFE65100.toInt()
                    else -> 0xFFE3F2FD.toInt() to 0xFF0D47A1.toInt()
                }
                insBanner.backgroundTintList = ColorStateList.valueOf(bg)
                insBanner.setTextColor(fg)
                insBanner.visibility = View.VISIBLE
                // Tap → abre el marcador con el teléfono de asistencia
                val call = v.insuranceField("phone")
                // The listener is cleared when there is no phone, so a recycled banner cannot dial
                // the previous vehicle's number.
                insBanner.setOnClickListener(if (call == null) null else View.OnClickListener {
                    try {
                        // Only digits and '+' are kept for the tel: URI, so "900 12-34" becomes
                        // "9001234". Any Throwable from startActivity, such as having no app for
                        // ACTION_DIAL, is swallowed and the tap does nothing.
                        val uri = Uri.parse("tel:" + call.filter { it.isDigit() || it == '+' })
                        it.context.startActivity(Intent(Intent.ACTION_DIAL, uri))
                    } catch (_: Throwable) {}
                })
            } else {
                insBanner.visibility = View.GONE
            }

            // ── Mantenimiento: próximos vencimientos ──────────────────────
            // Línea informativa del último cambio de aceite, al final del bloque.
            val oilLine = lastOil?.let { "\n🛢 Aceite: $it" } ?: ""
            // neverHint ends with a newline so it can sit directly above the status lines in the
            // third branch.
            val neverHint = if (row.neverDone.isNotEmpty())
                "🗓 Hay que programar (${row.neverDone.size}, sin registro y ya tocaban): " +
                row.neverDone.joinToString(", ") { it.type.label } + " — ⋮ · Programar revisión\n"
            else ""
            when {
                // Items que TOCAN pero nunca hubo registro: no declares "todo al día".
                row.topStatuses.isEmpty() && row.neverDone.isNotEmpty() -> {
                    mantLabel.visibility = View.VISIBLE
                    // With no due statuses, the trailing newline is trimmed before the oil line is
                    // appended.
                    mant.text = (neverHint.trimEnd() + oilLine)
                    mant.setTextColor(0xFFC62828.toInt())
                }
                row.topStatuses.isEmpty() -> {
                    mantLabel.visibility = View.GONE
                    mant.text = "✅ Todo al día" + oilLine
                    mant.setTextColor(0xFF43A047.toInt())
                }
                else -> {
                    mantLabel.visibility = View.VISIBLE
                    mant.setTextColor(0xFF424242.toInt())
                    // Each line shows an icon, a label and the available parts. kmRemaining -500
                    // reads "vencido por 500 km", while 12000 reads "quedan 12.000 km".
                    // daysRemaining is either negative ("vencido hace N d") or goes through
                    // daysLabel.
                    mant.text = neverHint + row.topStatuses.joinToString("\n") { s ->
                        val icon = severityIcon(s.severity())
                        val parts = mutableListOf<String>()
                        if (s.planned) parts.add("revisión planificada")
                        s.kmRemaining?.let { parts.add((if (it < 0) "vencido por ${-it}" else "quedan ${formatKm(it)}") + " km") }
                        s.daysRemaining?.let {
                            parts.add(if (it < 0) "vencido hace ${-it} d" else daysLabel(it))
                        }
                        "$icon ${s.type.label}  ·  ${parts.joinToString(" · ")}"
                    } + oilLine
                }
            }
            // Averías sin resolver.
            if (row.openFaults.isNotEmpty()) {
                mantLabel.visibility = View.VISIBLE
                mant.append("\nAverías sin resolver (${row.openFaults.size}): " +
                    row.openFaults.joinToString(", ") + " — ⋮ · Averías")
            }

            // ── Consumo: banner inline o oculto ───────────────────────────
            if (row.consumoLines.isEmpty()) {
                consumoBanner.visibility = View.GONE
            } else {
                consumoBanner.visibility = View.VISIBLE
                consumoBanner.text = row.consumoLines.joinToString("\n")
            }

            // ── Banner "km pendientes" si GPS detectó km de más sin confirmar
            if (v.pendingKm > 0) {
                // The confirm and discard listeners are only set while the banner is visible, and
                // they report "confirmkm" or "discardkm" through onAction.
                pendingWrap.visibility = View.VISIBLE
                pendingText.text = "📡 +${v.pendingKm} km detectados por GPS · ¿confirmas?"
                btnConfirmKm.setOnClickListener { onAction("confirmkm", v) }
                btnDiscardKm.setOnClickListener { onAction("discardkm", v) }
            } else {
                pendingWrap.visibility = View.GONE
            }

            // ── Banda lateral por severidad ───────────────────────────────
            severityBar.setBackgroundColor(severityColor(row.worstSeverityOrdinal()))

            // ── Tema Calma: re-pinta los elementos que este VH fija a mano.
            if (LookStore.isCalma(itemView.context)) {
                // This runs after every normal colour is set, so it overrides the fuel tint and
                // the side band. Ordinals 0 and 1 get the coral colour, while everything else,
                // including 2, gets the primary colour.
                CalmaTheme.styleViewTree(itemView)
                nick.setTextColor(CalmaTheme.fg)
                makeYear.setTextColor(CalmaTheme.mutedFg)
                km.setTextColor(CalmaTheme.primary)
                km.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
                fuelChip.backgroundTintList = ColorStateList.valueOf(CalmaTheme.accent)
                fuelChip.setTextColor(CalmaTheme.accentFg)
                // Severidad vencida/alta en coral; el resto en el color primario.
                severityBar.setBackgroundColor(
                    if (row.worstSeverityOrdinal() <= 1) CalmaTheme.coral else CalmaTheme.primary
                )
            }

            // ── Acciones inline + overflow ────────────────────────────────
            btnService.setOnClickListener { onAction("service", v) }
            btnEdit.setOnClickListener { onAction("edit", v) }
            // Service and edit are inline buttons. Every other action lives in the overflow popup.
            btnMore.setOnClickListener { showOverflow(btnMore, v, onAction) }
            // Tap en cualquier lugar de la card → editar.
            card.setOnClickListener { onAction("edit", v) }
        }

        private fun showOverflow(anchor: View, v: CocheStore.Vehicle, onAction: (String, CocheStore.Vehicle) -> Unit) =
            showOverflowStatic(anchor, v, onAction)

        companion object {
            /** Menú desplegable (⋮) de cada vehículo. Lo comparten la card rica
             *  ([VH]) y la lista "calma" ([CalmaCocheVH]). */
            fun overflow(anchor: View, v: CocheStore.Vehicle, onAction: (String, CocheStore.Vehicle) -> Unit) =
                showOverflowStatic(anchor, v, onAction)

            // A new PopupMenu is inflated on each tap, and each known item id maps to a fixed
            // action key passed to onAction. Returning true marks the click as handled, while an
            // unknown id returns false and leaves it unconsumed.
            private fun showOverflowStatic(anchor: View, v: CocheStore.Vehicle, onAction: (String, CocheStore.Vehicle) -> Unit) {
                val popup = PopupMenu(anchor.context, anchor)
                popup.menuInflater.inflate(R.menu.coche_card_overflow, popup.menu)
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.act_km -> { onAction("km", v); true }
                        R.id.act_active -> { onAction("active", v); true }
                        R.id.act_refuel -> { onAction("refuel", v); true }
                        R.id.act_consumo -> { onAction("consumo", v); true }
                        R.id.act_weekly -> { onAction("weekly", v); true }
                        R.id.act_cost -> { onAction("cost", v); true }
                        R.id.act_itv -> { onAction("itv", v); true }
                        R.id.act_history -> { onAction("history", v); true }
                        R.id.act_plan -> { onAction("plan", v); true }
                        R.id.act_intervals -> { onAction("intervals", v); true }
                        R.id.act_faults -> { onAction("faults", v); true }
                        R.id.act_export -> { onAction("export", v); true }
                        R.id.act_delete -> { onAction("delete", v); true }
                        else -> false
                    }
                }
                popup.show()
            }
        }

        // ── Helpers visuales ──────────────────────────────────────────────

        private fun formatKm(n: Int): String =
            if (n < 1000) n.toString() else n.toString().reversed().chunked(3).joinToString(".").reversed()

        private fun fuelColor(f: CocheStore.FuelType): Int = when (f) {
            CocheStore.FuelType.GASOLINA -> 0xFF1976D2.toInt()
            CocheStore.FuelType.DIESEL -> 0xFF37474F.toInt()
            CocheStore.FuelType.HIBRIDO -> 0xFF00897B.toInt()
            CocheStore.FuelType.ELECTRICO -> 0xFF00ACC1.toInt()
            CocheStore.FuelType.GLP -> 0xFF689F38.toInt()
            CocheStore.FuelType.BIFUEL_GAS_GLP -> 0xFF33691E.toInt()
            CocheStore.FuelType.UNKNOWN -> 0xFF9E9E9E.toInt()
        }

        /**
         * The thresholds match the ITV branch of worstSeverityOrdinal: negative is expired, then
         * up to 30, up to 90, and beyond.
         */
        private fun itvIcon(d: Long): String = when {
            d < 0 -> "🔴"
            d <= 30 -> "🟠"
            d <= 90 -> "🟡"
            else -> "🟢"
        }

        /** Banner ITV: (bg, fg) según días hasta caducar. */
        private fun itvBannerColors(d: Long): Pair<Int, Int> = when {
            d < 0 -> 0xFFFFEBEE.toInt() to 0xFFB71C1C.toInt()    // caducada: rojo
            d <= 30 -> 0xFFFFF3E0.toInt() to 0xFFE65100.toInt()  // ≤30d: naranja
            d <= 90 -> 0xFFFFF8E1.toInt() to 0xFF795548.toInt()  // ≤90d: amarillo
            else -> 0xFFE8F5E9.toInt() to 0xFF1B5E20.toInt()     // ok: verde
        }

        /**
         * Ordinals 3 and 4 both fall into the else branch and get the same colour.
         */
        private fun severityColor(ordinal: Int): Int = when (ordinal) {
            0 -> 0xFFE53935.toInt()
            1 -> 0xFFF57C00.toInt()
            2 -> 0xFFFDD835.toInt()
            else -> 0xFF43A047.toInt()  // verde OK
        }

        private fun severityIcon(s: MaintenanceCalculator.Severity): String = when (s) {
            MaintenanceCalculator.Severity.OVERDUE -> "🔴"
            MaintenanceCalculator.Severity.HIGH -> "🟠"
            MaintenanceCalculator.Severity.MEDIUM -> "🟡"
            MaintenanceCalculator.Severity.LOW -> "🟢"
            MaintenanceCalculator.Severity.NONE -> "⚪"
        }

        /**
         * Months and years use whole divisions of 30 and 365 days. For example, 75 gives "en 2
         * meses", 400 gives y = 1 and m = 35 / 30 = 1, so "en 1 a 1 m", and 365 gives "en 1 años".
         */
        private fun daysLabel(d: Long): String = when {
            d < 0 -> "vencida hace ${-d} d"
            d == 0L -> "hoy"
            d == 1L -> "mañana"
            d < 30 -> "en ${d} días"
            d < 365 -> "en ${d / 30} meses"
            else -> {
                val y = d / 365
                val m = d % 365 / 30
                if (m > 0) "en $y a $m m" else "en $y años"
            }
        }
    }
}
