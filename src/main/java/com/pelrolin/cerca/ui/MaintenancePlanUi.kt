/*
 * Builds the dialogs for editing a vehicle's maintenance plan. The first dialog lists each
 * maintenance type with its current interval, then opens either a per-type editor, a web search,
 * an editor for the plan's source, or a reset. Custom intervals live as a JSON object keyed by
 * type id in the vehicle's intervalsJson field. Every change goes through save, which stores a
 * modified copy of the vehicle, refreshes avisos and calls onChanged.
 */
package com.pelrolin.cerca.ui

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.pelrolin.cerca.assistant.CocheModule
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.MaintenanceCalculator
import com.pelrolin.cerca.assistant.MaintenancePlan
import java.util.Locale
import org.json.JSONObject

/**
 * Editor del plan de mantenimiento de un coche. La función lee el coche fresco del
 * store y recibe onChanged para que la hoja llamadora se refresque.
 */
object MaintenancePlanUi {

    /** Elige qué revisión editar, una a una. */
    fun show(act: Activity, circleId: String, v0: CocheStore.Vehicle, onChanged: () -> Unit) {
        // Reloads the vehicle by id so changes saved since the caller captured v0 are shown,
        // falling back to v0 if it is no longer stored.
        val v = CocheStore.load(act, circleId).firstOrNull { it.id == v0.id } ?: v0
        // Sin ITV.
        val types = MaintenancePlan.forFuel(v.fuelType).filter { it.id != "itv" }
        // Labels keep the same order as types, because the item callback looks up types[w] by the
        // tapped index.
        val labels = types.map { t ->
            val own = v.ownInterval(t.id)
            // k and m are the effective intervals for this vehicle; a custom entry with its third
            // component true replaces them with the not-applicable text.
            val (k, m) = MaintenanceCalculator.intervalFor(v, t)
            val est: String = when {
                own?.third == true -> "No aplica a este coche"
                else -> text(k, m) + (if (own != null) "  (propio)" else "")
            }
            "${t.icon} ${t.label}\n$est"
        }
        AlertDialog.Builder(act)
            .setTitle("Plan de mantenimiento · ${v.nick}" +
                (v.planSource?.let { "\n($it)" } ?: ""))
            .setItems(labels.toTypedArray()) { _, w -> editOne(act, circleId, v, types[w], onChanged) }
            .setPositiveButton("Buscar en internet") { _, _ ->
                val car = (v.make + " " + v.nick).split(" ").filter { it.isNotBlank() }.distinct().joinToString(" ")
                // A year of 0 or less becomes an empty string, which the blank filter then drops.
                val q = listOf("plan de mantenimiento", car,
                    if (v.year > 0) v.year.toString() else "",
                    com.pelrolin.cerca.assistant.CocheStore.FuelType.label(v.fuelType),
                    "intervalos aceite correa distribución").filter { it.isNotBlank() }.joinToString(" ")
                // runCatching keeps a failed launch, such as no app to open the URL, from crashing
                // the dialog.
                runCatching { act.startActivity(Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://www.google.com/search?q=" + android.net.Uri.encode(q)))) }
            }
            .setNeutralButton("De dónde sale") { _, _ -> editSource(act, circleId, v, onChanged) }
            .apply {
                // Reset appears only when custom intervals exist, and it also clears planSource.
                if (v.intervalsJson != null) setNegativeButton("Volver a los habituales") { _, _ ->
                    save(act, circleId, v.copy(intervalsJson = null, planSource = null), onChanged)
                }
            }
            .show()
    }

    private fun text(k: Int?, m: Int?): String {
        val parts = ArrayList<String>()
        // The Spanish locale groups digits with dots, so 15000 prints as "15.000 km".
        if (k != null && k > 0) parts.add(String.format(Locale("es", "ES"), "%,d km", k))
        // Whole years are shown as years: 24 gives "2 años", 12 gives "1 año", 18 gives "18
        // meses".
        if (m != null && m > 0) parts.add(if (m % 12 == 0) "${m / 12} año${if (m == 12) "" else "s"}" else "$m meses")
        // For example, k=15000 and m=12 give "cada 15.000 km o 1 año"; null or zero for both gives
        // "sin aviso".
        return if (parts.isEmpty()) "sin aviso" else "cada " + parts.joinToString(" o ")
    }

    /** Uno solo: km, meses, o "no aplica". Si coincide con el habitual, borra el propio. */
    fun editOne(act: Activity, circleId: String, v: CocheStore.Vehicle,
                t: MaintenancePlan.MaintenanceType, onChanged: () -> Unit) {
        // density turns the dp padding below into pixels.
        val d = act.resources.displayMetrics.density
        val own = v.ownInterval(t.id)
        val (k, m) = MaintenanceCalculator.intervalFor(v, t)
        val km = EditText(act).apply { hint = "km (vacío = no avisar por km)"; inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(k?.toString() ?: "") }
        val meses = EditText(act).apply { hint = "meses (vacío = no avisar por tiempo)"; inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(m?.toString() ?: "") }
        val off = CheckBox(act).apply { text = "No aplica a este coche"; isChecked = own?.third == true }
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), 0)
            addView(TextView(act).apply { text = "Habitual: " + text(t.kmInterval, t.monthsInterval); textSize = 12f })
            addView(km); addView(meses); addView(off)
        }
        AlertDialog.Builder(act).setTitle("${t.icon} ${t.label}").setView(box)
            .setPositiveButton("Guardar") { _, _ ->
                val obj = runCatching { JSONObject(v.intervalsJson ?: "{}") }.getOrDefault(JSONObject())
                // Empty or non-numeric input becomes 0, meaning no alert on that axis.
                val nk = km.text.toString().trim().toIntOrNull() ?: 0
                val nm = meses.text.toString().trim().toIntOrNull() ?: 0
                when {
                    off.isChecked -> obj.put(t.id, JSONObject().put("off", true))
                    // Input equal to the default removes the custom entry, with a missing default
                    // counted as 0; a default of 15000 km and 12 months entered unchanged stores
                    // nothing.
                    nk == (t.kmInterval ?: 0) && nm == (t.monthsInterval ?: 0) -> obj.remove(t.id)
                    else -> obj.put(t.id, JSONObject().apply {
                        // Only positive values are written, so clearing both fields stores an
                        // empty object for this type.
                        if (nk > 0) put("km", nk); if (nm > 0) put("months", nm) })
                }
                // When no entries remain, planSource is cleared along with intervalsJson.
                save(act, circleId, v.copy(
                    intervalsJson = if (obj.length() > 0) obj.toString() else null,
                    planSource = if (obj.length() > 0) v.planSource else null), onChanged)
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun editSource(act: Activity, circleId: String, v: CocheStore.Vehicle, onChanged: () -> Unit) {
        val input = EditText(act).apply { hint = "Manual, taller de la marca, foro…"; setText(v.planSource ?: "") }
        AlertDialog.Builder(act).setTitle("De dónde sale el plan").setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val s = input.text.toString().trim()
                // Blank input clears the source.
                save(act, circleId, v.copy(planSource = if (s.isBlank()) null else s), onChanged)
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /**
     * The vehicle is stored before avisos are refreshed, and onChanged runs last so the calling
     * sheet reloads saved data.
     */
    private fun save(act: Activity, circleId: String, v: CocheStore.Vehicle, onChanged: () -> Unit) {
        CocheStore.updateVehicle(act, circleId, v)
        CocheModule.refreshAvisos(act, circleId)
        Toast.makeText(act, "Plan guardado", Toast.LENGTH_SHORT).show()
        onChanged()
    }
}
