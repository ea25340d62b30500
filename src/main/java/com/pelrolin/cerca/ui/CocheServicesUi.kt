/*
 * Builds the dialogs for one vehicle's maintenance history, where the user lists, adds, edits and
 * deletes service and refuel records kept in CocheStore. showManager renders both lists in a
 * scrollable dialog. Each row or add button opens showServiceEditor or showRefuelEditor, and their
 * save callbacks close and rebuild the manager so it shows the stored data again. The editors
 * build their forms with field and dateField: a date field keeps its ISO value in the view tag and
 * shows dd/MM/yyyy text, and isoOf reads the tag back. Saving a record can also raise the car's km
 * or set its next ITV date, and a saved refuel shows a RefuelReport summary.
 */
package com.pelrolin.cerca.ui

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.MaintenancePlan
import com.pelrolin.cerca.assistant.RefuelReport
import com.pelrolin.cerca.assistant.TripCarAssigner
import com.pelrolin.cerca.family.CercaIdentityStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * UI del mantenimiento por vehículo: historial de servicios y repostajes, y alta/edición de ambos.
 */
object CocheServicesUi {

    /**
     * Historial de un vehículo: servicios (mantenimientos) y repostajes registrados, cada uno
     * tocable para editar o borrar.
     */
    fun showManager(a: AppCompatActivity, circleId: String, vehicleId: String, onChanged: () -> Unit) {
        val v = CocheStore.load(a, circleId).firstOrNull { it.id == vehicleId } ?: return
        // Newest first: dates are compared as strings, which for ISO yyyy-MM-dd values is
        // chronological order, and ties on the same day fall back to the newest createdAtMs.
        val list = CocheStore.servicesFor(a, circleId, v.id).sortedWith(compareByDescending<CocheStore.Service> { it.date }.thenByDescending { it.createdAtMs })
        val refuels = CocheStore.refuelsFor(a, circleId, v.id).sortedWith(compareByDescending<CocheStore.Refuel> { it.date }.thenByDescending { it.createdAtMs })
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 20), dp(a, 4), dp(a, 20), 0) }
        // One-slot holder so the row and editor callbacks below can dismiss the manager dialog,
        // which is only created at the end; it is filled before any row can be tapped.
        val dlg = arrayOfNulls<AlertDialog>(1)

        // Section title (bold, grey) added straight into box, so the call order here is the
        // on-screen order.
        fun header(t: String) {
            box.addView(TextView(a).apply { text = t; setTypeface(typeface, Typeface.BOLD); textSize = 13f; setPadding(0, dp(a, 14), 0, dp(a, 4)); setTextColor(0xFF616161.toInt()) })
        }
        // Tappable two-line entry: the title on top and a grey subtitle line under it.
        fun row(title: String, sub: String, onClick: () -> Unit) {
            box.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, dp(a, 10), 0, dp(a, 10)); isClickable = true
                setBackgroundResource(android.R.drawable.list_selector_background); setOnClickListener { onClick() }
                addView(TextView(a).apply { text = title; textSize = 15f; setTextColor(0xFF212121.toInt()) })
                addView(TextView(a).apply { text = sub; textSize = 12.5f; setTextColor(0xFF757575.toInt()) })
            })
        }

        header("MANTENIMIENTOS (${list.size})")
        if (list.isEmpty()) box.addView(TextView(a).apply { text = "Sin servicios registrados."; setTextColor(0xFF9E9E9E.toInt()) })
        list.forEach { s ->
            val n = invoiceCount(s)
            // Subtitle parts joined with " · ", with optional parts skipped when null; for example
            // cost 45.5 in the es-ES locale prints "45,50 €", and oil with 4.5 litres adds "🛢 type
            // · 4,5 L".
            val sub = buildList {
                add(fmtDate(s.date)); add("${fmtKm(s.km)} km")
                s.cost?.let { add("%.2f €".format(Locale("es", "ES"), it)) }
                s.oilType?.let { add("🛢 $it" + (s.oilLiters?.let { l -> " · %.1f L".format(Locale("es", "ES"), l) } ?: "")) }
                s.notes?.let { add(it) }
                if (n > 0) add(if (n == 1) "🧾 factura" else "🧾 $n facturas")
            }.joinToString(" · ")
            row(s.label, sub) {
                // The menu is matched by label rather than index because the invoice entry is
                // present only when there are invoices, which shifts the positions.
                val items = buildList {
                    if (n > 0) add("🧾 Ver factura")
                    add("✎ Editar")
                    add("🗑 Borrar")
                }
                // After an edit or delete, the callbacks dismiss this manager and reopen it so the
                // list reflects the store.
                AlertDialog.Builder(a).setTitle(s.label)
                    .setItems(items.toTypedArray()) { _, w ->
                        when (items[w]) {
                            "✎ Editar" -> showServiceEditor(a, circleId, v, s) { dlg[0]?.dismiss(); onChanged(); showManager(a, circleId, vehicleId, onChanged) }
                            "🧾 Ver factura" -> if (n == 1) openInvoice(a, s, 0) else AlertDialog.Builder(a).setItems(Array(n) { "🧾 Factura ${it + 1}" }) { _, i -> openInvoice(a, s, i) }.show()
                            "🗑 Borrar" -> confirm(a, "¿Borrar ${s.label}?") { deleteInvoices(a, s); CocheStore.deleteService(a, circleId, s.id); dlg[0]?.dismiss(); onChanged(); toast(a, "Servicio borrado"); showManager(a, circleId, vehicleId, onChanged) }
                        }
                    }.setNegativeButton("Cerrar", null).show()
            }
        }
        header("REPOSTAJES (${refuels.size})")
        if (refuels.isEmpty()) box.addView(TextView(a).apply { text = "Sin repostajes."; setTextColor(0xFF9E9E9E.toInt()) })
        refuels.forEach { r ->
            val eur100 = if (r.liters > 0) r.euros / r.liters else 0.0
            row("⛽ ${fmtDate(r.date)}", "${fmtKm(r.km)} km · %.1f L · %.2f € (%.3f €/L)".format(Locale("es", "ES"), r.liters, r.euros, eur100) + (r.notes?.let { " · $it" } ?: "")) {
                AlertDialog.Builder(a).setTitle("Repostaje ${fmtDate(r.date)}").setItems(arrayOf("✎ Editar", "🗑 Borrar")) { _, w ->
                    when (w) {
                        0 -> showRefuelEditor(a, circleId, v, r) { dlg[0]?.dismiss(); onChanged(); showManager(a, circleId, vehicleId, onChanged) }
                        1 -> confirm(a, "¿Borrar este repostaje?") { CocheStore.deleteRefuel(a, circleId, r.id); dlg[0]?.dismiss(); onChanged(); toast(a, "Repostaje borrado"); showManager(a, circleId, vehicleId, onChanged) }
                    }
                }.setNegativeButton("Cerrar", null).show()
            }
        }
        // The add buttons only reopen the manager after a save, because the button click already
        // closes this dialog, unlike the row menus that dismiss it through dlg.
        val newDlg = AlertDialog.Builder(a).setTitle("🚗 ${v.nick}").setView(ScrollView(a).apply { addView(box) })
            .setPositiveButton("＋ Servicio") { _, _ -> showServiceEditor(a, circleId, v, null) { onChanged(); showManager(a, circleId, vehicleId, onChanged) } }
            .setNeutralButton("＋ Repostaje") { _, _ -> showRefuelEditor(a, circleId, v, null) { onChanged(); showManager(a, circleId, vehicleId, onChanged) } }
            .setNegativeButton("Cerrar", null).show()
        // Set right after show(); the row callbacks read it only after a tap, so it is never null
        // by then.
        dlg[0] = newDlg
    }

    /**
     * Builds a service form where several things done together become one record: the first
     * selected type is the primary typeId, and the rest are stored as extraTypes.
     */
    fun showServiceEditor(a: AppCompatActivity, circleId: String, v: CocheStore.Vehicle, existing: CocheStore.Service?, onSaved: () -> Unit) {
        // Abre con los tipos del combustible del coche + el catálogo general. Se permite marcar
        // VARIAS cosas que se han hecho a la vez → una sola entrada en el historial; al repetir,
        // cada uno avisa con sus intervalos.
        val types = (MaintenancePlan.forFuel(v.fuelType) + MaintenancePlan.CATALOG).distinctBy { it.id }
        // Editing starts from the record's types, with ids that byId cannot resolve dropped; if
        // none remain, or for a new service, the first type offered for this fuel is preselected.
        val selected = (existing?.allTypes?.mapNotNull { MaintenancePlan.byId(it) }?.ifEmpty { null } ?: listOf(types.first())).toMutableList()
        // The primary type drives the default reminder intervals and the ITV logic, so the order
        // of the selection matters.
        fun primaryType() = selected.first()
        fun selectedText() = if (selected.size == 1) "${primaryType().icon} ${primaryType().label}"
        else "🧰 ${selected.size} cosas: " + selected.joinToString(", ") { it.label }
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 20), dp(a, 4), dp(a, 20), 0) }
        // A read-only, multi-line display of the selection; it takes no typing, and tapping it
        // opens the multi-choice picker wired up further down.
        val typeF = field(a, box, "Qué se ha hecho (toca para marcar)", selectedText()).apply { setSingleLine(false); maxLines = 4; setHorizontallyScrolling(false); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE; keyListener = null; isFocusable = false }

        // Se reasigna más abajo, cuando ya existen los campos que recalcula.
        var onDateChanged: () -> Unit = {}
        // The callback runs after the picker has stored the new ISO date in the field's tag.
        val dateF = dateField(a, box, "Fecha", existing?.date ?: LocalDate.now().toString()) { onDateChanged() }
        val kmF = field(a, box, "Km al hacerlo", existing?.km?.toString() ?: v.km.toString(), android.text.InputType.TYPE_CLASS_NUMBER)
        val costF = field(a, box, "Coste (€, opcional)", existing?.cost?.let { "%.2f".format(Locale.US, it) } ?: "", android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val notesF = field(a, box, "Notas (opcional)", existing?.notes ?: "")
        // Aceite usado: se ofrece el último registrado como sugerencia; sólo visible si se marca
        // un cambio de aceite.
        val lastOil = CocheStore.servicesFor(a, circleId, v.id).filter { it.oilType != null }.maxByOrNull { it.date }
        // Prefills from the record being edited, else from the newest service that has an oil
        // type, else empty.
        val oilF = field(a, box, "Aceite usado (p. ej. 5W-30 Castrol Edge)", existing?.oilType ?: lastOil?.oilType ?: "")
        val oilLitersF = field(a, box, "Litros de aceite (opcional)", (existing?.oilLiters ?: lastOil?.oilLiters)?.let { "%.1f".format(Locale.US, it) } ?: "", android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)

        // Called again after every selection change, so the oil rows follow whether any "oil_"
        // type is ticked.
        fun syncOil() {
            // Campos de aceite visibles sólo si hay marcado algún cambio de aceite ("oil_*").
            val show = selected.any { it.id.startsWith("oil_") }
            (oilF.parent.parent as View).visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
            (oilLitersF.parent.parent as View).visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        }
        // Sets the initial visibility before the dialog is shown.
        syncOil()
        // "Próxima ITV": sólo visible si se marca la ITV. Al editar una ITV se precarga la del
        // coche; si no, se calcula desde la fecha del servicio mientras no se elija a mano.
        var itvTouched = false
        // Picking a date by hand sets itvTouched, so syncItv stops overwriting it with
        // suggestions.
        val itvNextF = dateField(a, box, "Próxima ITV (la que pone el informe)", (if (existing?.allTypes?.contains("itv") == true) v.nextItvDate else null) ?: "") { itvTouched = true }
        // Starts on unless the record being edited had reminders turned off.
        val remindSwitch = SwitchMaterial(a).apply { text = "Avisarme para repetirlo"; isChecked = !(existing?.remindOff ?: false); setPadding(0, dp(a, 12), 0, 0) }
        box.addView(remindSwitch)
        val monthsF = field(a, box, "Cada (meses, vacío = no por tiempo)", "", android.text.InputType.TYPE_CLASS_NUMBER)
        val remindKmF = field(a, box, "Cada (km, vacío = no por km)", "", android.text.InputType.TYPE_CLASS_NUMBER)
        val remindHint = TextView(a).apply {
            text = "Con varias cosas marcadas, cada una avisa con su intervalo habitual."
            textSize = 12f; setTextColor(0xFF757575.toInt())
        }

        // Intervalos de aviso: los guardados en el servicio si es del mismo tipo; si no, los de la
        // ITV según la fecha o los habituales del tipo.
        fun fillRemind() {
            // For an ITV, the months come from the car's year and the service date through
            // MaintenancePlan.itvMonthsFor; an unparseable date falls back to today.
            val itvMonths = if (primaryType().id == "itv") {
                val itvDate = runCatching { LocalDate.parse(isoOf(dateF)) }.getOrDefault(LocalDate.now())
                MaintenancePlan.itvMonthsFor(v.year, itvDate)
            } else null
            // Saved intervals are reused only when the record's typeId still equals the primary
            // type, so switching type brings back that type's defaults.
            val own = existing?.takeIf { it.typeId == primaryType().id }
            val m: Int? = own?.remindMonths ?: itvMonths ?: primaryType().monthsInterval
            val k: Int? = own?.remindKm ?: primaryType().kmInterval
            // Null or non-positive values show as an empty field, meaning "not by time" or "not by
            // km". This overwrites any manual entry each time it runs.
            monthsF.setText(if (m != null && m > 0) m.toString() else "")
            remindKmF.setText(if (k != null && k > 0) k.toString() else "")
        }
        // Filled once now, then again on every date or selection change.
        fillRemind()
        val hint = TextView(a).apply { text = "Te avisará lo que llegue antes. Por defecto, lo habitual para este tipo."; textSize = 12f; setTextColor(0xFF757575.toInt()) }
        box.addView(hint); box.addView(remindHint)

        // Shows the next-ITV row only while ITV is selected, and suggests a date unless the user
        // picked one or the record is an ITV edit with a stored next date.
        fun syncItv() {
            val on = selected.any { it.id == "itv" }
            (itvNextF.parent.parent as View).visibility = if (on) android.view.View.VISIBLE else android.view.View.GONE
            // Early exit: a hidden row, a date chosen by hand, or an ITV edit with the car's
            // nextItvDate keep the current value.
            if (!on || itvTouched || (existing?.allTypes?.contains("itv") == true && v.nextItvDate != null)) return
            val itvDate = runCatching { LocalDate.parse(isoOf(dateF)) }.getOrDefault(LocalDate.now())
            // With only ITV selected it reuses the months field, which fillRemind must have filled
            // first; with several types it computes the months from the car's year. For example 24
            // months from a service on the 10th gives the 10th of the same month two years later.
            val months = if (selected.size == 1) monthsF.text.toString().toIntOrNull() ?: 0
            else MaintenancePlan.itvMonthsFor(v.year, itvDate)
            val suggested = if (months > 0) itvDate.plusMonths(months.toLong()).toString() else ""
            // The suggestion goes into the tag like a picked date, so on save isoOf returns it as
            // the reported next ITV.
            itvNextF.tag = suggested
            itvNextF.setText(runCatching { LocalDate.parse(suggested).format(FIELD_FMT) }.getOrDefault(""))
        }
        // fillRemind runs before syncItv because syncItv reads the months field that fillRemind
        // fills.
        onDateChanged = { fillRemind(); syncItv() }
        syncItv()

        // Manual intervals only apply to a single selection, so with several types the fields are
        // hidden and the explanatory hint is shown instead.
        fun syncRemindVisibility() {
            val showOne = remindSwitch.isChecked && selected.size == 1
            (monthsF.parent.parent as View).visibility = if (showOne) android.view.View.VISIBLE else android.view.View.GONE
            (remindKmF.parent.parent as View).visibility = if (showOne) android.view.View.VISIBLE else android.view.View.GONE
            hint.visibility = if (showOne) android.view.View.VISIBLE else android.view.View.GONE
            remindHint.visibility = if (remindSwitch.isChecked && selected.size > 1) android.view.View.VISIBLE else android.view.View.GONE
        }
        remindSwitch.setOnCheckedChangeListener { _, _ -> syncRemindVisibility() }
        syncRemindVisibility()

        typeF.setOnClickListener {
            // Rebuilt on each open from the current selection, indexed like types.
            val checked = BooleanArray(types.size) { i -> selected.any { it.id == types[i].id } }
            AlertDialog.Builder(a).setTitle("¿Qué se ha hecho?")
                .setMultiChoiceItems(types.map { "${it.icon} ${it.label}" }.toTypedArray(), checked) { d, w, on ->
                    checked[w] = on
                    // Al marcar la correa o un cambio de aceite se marcan de paso las piezas que
                    // se cambian a la vez. Sólo al MARCAR; si luego no se quiere, se desmarca a
                    // mano antes de Aceptar.
                    val kitFor = mapOf("belt" to listOf("water_pump", "aux_belt"), "oil_gas" to listOf("filter_oil"), "oil_die" to listOf("filter_oil"))
                    // Only ticking a type adds its kit; the related items are changed both in
                    // checked, which Aceptar reads, and in the list view, so the on-screen ticks
                    // match. Kit ids missing from types are skipped.
                    if (on) kitFor[types[w].id]?.forEach { kit ->
                        val ki = types.indexOfFirst { it.id == kit }
                        if (ki >= 0 && !checked[ki]) {
                            checked[ki] = true
                            (d as AlertDialog).listView.setItemChecked(ki, true)
                        }
                    }
                }
                .setPositiveButton("Aceptar") { _, _ ->
                    val now = types.filterIndexed { i, _ -> checked[i] }
                    // With nothing ticked the picker still closes, but the previous selection
                    // stays unchanged.
                    if (now.isEmpty()) { toast(a, "Marca al menos una cosa"); return@setPositiveButton }
                    // Conserva el orden ya elegido y añade los recién marcados al final.
                    val keep = selected.filter { s -> now.any { it.id == s.id } }
                    // For example, [oil_gas, filter_oil] with filter_oil unticked and belt ticked
                    // becomes [oil_gas, belt], so the primary type stays oil_gas.
                    selected.clear(); selected.addAll(keep + now.filterNot { n -> keep.any { it.id == n.id } })
                    typeF.setText(selectedText())
                    // Recomputes everything that depends on the selection; fillRemind comes before
                    // syncItv for the reason given above.
                    fillRemind(); syncRemindVisibility(); syncItv(); syncOil()
                }
                .setNegativeButton("Cancelar", null).show()
        }

        // The Guardar listener is attached after show() so a failed check can return without
        // closing the dialog.
        val dlg = AlertDialog.Builder(a).setTitle(if (existing == null) "🔧 Nuevo servicio · ${v.nick}" else "✎ Editar servicio")
            .setView(ScrollView(a).apply { addView(box) }).setPositiveButton("Guardar", null).setNegativeButton("Cancelar", null).show()

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The date comes from the field tag (ISO), not from its displayed text.
            val date = isoOf(dateF); val km = kmF.text.toString().toIntOrNull()
            // Accepts a decimal comma; a blank cost is allowed and stored as null.
            val cost = costF.text.toString().replace(',', '.').let { if (it.isBlank()) null else it.toDoubleOrNull() }
            // Each check shows a toast and keeps the form open; km must be a non-negative integer,
            // and a cost that is typed but not a number is rejected.
            if (runCatching { LocalDate.parse(date) }.isFailure) { toast(a, "Revisa la fecha"); return@setOnClickListener }
            if (km == null || km < 0) { toast(a, "Revisa los km"); return@setOnClickListener }
            if (costF.text.toString().isNotBlank() && cost == null) { toast(a, "Revisa el coste"); return@setOnClickListener }
            val remind = remindSwitch.isChecked
            // Si hay más de una cosa marcada, cada una avisa con su intervalo por defecto; los
            // intervalos manuales sólo aplican cuando se ha registrado una sola cosa.
            val singleRemind = selected.size == 1
            // With several types the primary type's defaults are used, which the check below turns
            // into null; a blank field counts as 0.
            val months = if (singleRemind) monthsF.text.toString().toIntOrNull() ?: 0 else primaryType().monthsInterval ?: 0
            val rKm = if (singleRemind) remindKmF.text.toString().toIntOrNull() ?: 0 else primaryType().kmInterval ?: 0
            // Intervals equal to the type's default are stored as null (default 12 months and 12
            // entered gives null, 18 gives 18); with reminders off both are null and remindOff is
            // true. An existing record keeps its id, createdAtMs and invoices; unparseable oil
            // litres become null.
            val service = CocheStore.Service(id = existing?.id ?: UUID.randomUUID().toString(), vehicleId = v.id, typeId = primaryType().id, date = date, km = km, cost = cost, notes = notesF.text.toString().trim().ifBlank { null }, createdAtMs = existing?.createdAtMs ?: System.currentTimeMillis(), invoicesJson = existing?.invoicesJson, remindMonths = if (remind) months.takeIf { it != (primaryType().monthsInterval ?: 0) } else null, remindKm = if (remind) rKm.takeIf { it != (primaryType().kmInterval ?: 0) } else null, remindOff = !remind, extraTypes = selected.drop(1).map { it.id },
                oilType = if (selected.any { it.id.startsWith("oil_") }) oilF.text.toString().trim().ifBlank { null } else null,
                oilLiters = if (selected.any { it.id.startsWith("oil_") }) oilLitersF.text.toString().replace(',', '.').toDoubleOrNull() else null)
            if (existing == null) CocheStore.addService(a, circleId, service) else CocheStore.updateService(a, circleId, service)
            // Raises the car's km only, never lowers it.
            if (km > v.km) CocheStore.updateKm(a, circleId, v.id, km)   // los km del servicio suben los del coche si son mayores
            // A single ITV uses the months typed in the form; any other selection derives the
            // months from the car's year and the service date.
            val autoItvMonths = if (singleRemind && primaryType().id == "itv") months else MaintenancePlan.itvMonthsFor(v.year, LocalDate.parse(date))
            // Próxima ITV: la que pone el informe o, a falta de ella, calculada desde la fecha
            // del servicio.
            val reportedNext = isoOf(itvNextF).ifBlank { null }
            // Updates the car only when ITV is selected and there is either a reported or
            // suggested date, or reminders are on with a positive interval.
            if ("itv" in selected.map { it.id } && (reportedNext != null || (remind && autoItvMonths > 0))) {
                val nextItv = reportedNext ?: LocalDate.parse(date).plusMonths(autoItvMonths.toLong()).toString()
                // The car is reloaded from the store rather than copied from v, so the km just
                // written by updateKm is not replaced by the older snapshot.
                CocheStore.load(a, circleId).firstOrNull { it.id == v.id }?.let { CocheStore.updateVehicle(a, circleId, it.copy(nextItvDate = nextItv)) }
            }
            // onSaved runs after dismissing; in the manager it rebuilds the list.
            dlg.dismiss(); toast(a, "Servicio guardado"); onSaved()
        }
    }

    /** Alta/edición de repostaje. Al pulsar Guardar muestra el informe breve del repostaje. */
    fun showRefuelEditor(a: AppCompatActivity, circleId: String, v: CocheStore.Vehicle, existing: CocheStore.Refuel?, onSaved: () -> Unit) {
        // El bifuel ofrece gasolina o GLP; los de un solo combustible, sólo el suyo; el resto,
        // gasolina, diésel o GLP.
        val opts = when (v.fuelType) {
            // Each branch fixes the fuels the picker offers.
            CocheStore.FuelType.BIFUEL_GAS_GLP ->
                listOf(CocheStore.FuelType.GASOLINA, CocheStore.FuelType.GLP)
            CocheStore.FuelType.GASOLINA, CocheStore.FuelType.DIESEL, CocheStore.FuelType.GLP ->
                listOf(v.fuelType)
            else -> listOf(CocheStore.FuelType.GASOLINA, CocheStore.FuelType.DIESEL, CocheStore.FuelType.GLP)
        }
        // An edited refuel keeps its fuel only if it is still among the options; otherwise the
        // first option is used.
        var fuel = existing?.fuelType?.takeIf { it in opts } ?: opts.first()
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 20), dp(a, 4), dp(a, 20), 0) }
        val dateF = dateField(a, box, "Fecha", existing?.date ?: LocalDate.now().toString())
        val kmF = field(a, box, "Km", existing?.km?.toString() ?: v.km.toString(), android.text.InputType.TYPE_CLASS_NUMBER)
        val num = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        val litersF = field(a, box, "Litros", existing?.let { "%.2f".format(Locale.US, it.liters) } ?: "", num)
        val eurosF = field(a, box, "Importe (€)", existing?.let { "%.2f".format(Locale.US, it.euros) } ?: "", num)
        // Read-only; the chooser is attached only when there is more than one fuel to pick from.
        val fuelF = field(a, box, "Combustible", CocheStore.FuelType.label(fuel)).apply { inputType = 0; isFocusable = false }
        if (opts.size > 1) fuelF.setOnClickListener {
            AlertDialog.Builder(a).setItems(opts.map { CocheStore.FuelType.label(it) }.toTypedArray()) { _, w -> fuel = opts[w]; fuelF.setText(CocheStore.FuelType.label(fuel)) }.show()
        }
        val notesF = field(a, box, "Notas (opcional)", existing?.notes ?: "")
        val dlg = AlertDialog.Builder(a).setTitle(if (existing == null) "⛽ Nuevo repostaje · ${v.nick}" else "✎ Editar repostaje")
            .setView(ScrollView(a).apply { addView(box) }).setPositiveButton("Guardar", null).setNegativeButton("Cancelar", null).show()
        // Attached after show() so invalid input leaves the form open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val date = isoOf(dateF); val km = kmF.text.toString().toIntOrNull()
            val liters = litersF.text.toString().replace(',', '.').toDoubleOrNull()
            val euros = eurosF.text.toString().replace(',', '.').toDoubleOrNull()
            // Km must parse, and litres and amount must both be positive numbers; a decimal comma
            // is accepted.
            if (km == null || liters == null || liters <= 0 || euros == null || euros <= 0) { toast(a, "Revisa km, litros e importe"); return@setOnClickListener }
            // Positional arguments; an edit keeps the record's id and createdAtMs.
            val r = CocheStore.Refuel(existing?.id ?: UUID.randomUUID().toString(), v.id, date, km, liters, euros, fuel, notesF.text.toString().trim().ifBlank { null }, existing?.createdAtMs ?: System.currentTimeMillis())
            if (existing == null) CocheStore.addRefuel(a, circleId, r) else CocheStore.updateRefuel(a, circleId, r)
            // Repostaje de hoy → calibra los km del coche. Repostaje antiguo → sólo si supera
            // el km actual.
            if (date == LocalDate.now().toString()) CocheStore.calibrateKm(a, circleId, v.id, km)
            else if (km > v.km) CocheStore.updateKm(a, circleId, v.id, km)
            // onSaved first reopens the manager; the report dialog built next is shown after it.
            dlg.dismiss(); onSaved()
            // The report is built from the refuel just saved, for this car and circle.
            val rep = RefuelReport.build(a, TripCarAssigner.Car(circleId, v), r)
            AlertDialog.Builder(a).setTitle("Repostaje guardado")
                .setMessage((listOf("Consumo") + rep.consumption.map { "· $it" } + listOfNotNull(rep.costPer100?.let { "· $it" }) + listOf("", "Revisiones") + rep.revisions.map { "· $it" }.ifEmpty { listOf("· Todo al día") }).joinToString(System.lineSeparator()))
                .setPositiveButton("Vale", null).show()
        }
    }

    // ── Facturas ──────────────────────────────────────────────────────────

    private fun invoiceCount(s: CocheStore.Service): Int = s.invoicesJson?.let { runCatching { JSONArray(it).length() }.getOrNull() } ?: 0

    /** Abre una factura del servicio. */
    fun openInvoice(a: AppCompatActivity, s: CocheStore.Service, index: Int) {
        // Bad JSON or an index out of range returns without doing anything; the MIME type defaults
        // to image/jpeg.
        val f = runCatching { JSONArray(s.invoicesJson).getJSONObject(index) }.getOrNull() ?: return
        val blobId = f.optString("blob_id"); val mime = f.optString("mime", "image/jpeg")
        toast(a, "Abriendo factura…")
        // Calls the package-level openInvoice on the activity's lifecycle scope, so the work is
        // cancelled if the activity is destroyed.
        a.lifecycleScope.launch { com.pelrolin.cerca.ui.openInvoice(a, blobId, mime) }
    }

    /** Borra las facturas del servicio en segundo plano. */
    internal fun deleteInvoices(a: AppCompatActivity, s: CocheStore.Service) {
        // Nothing happens without parseable invoice JSON or without a current identity in
        // CercaIdentityStore.
        val arr = s.invoicesJson?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return
        val id = CercaIdentityStore.identity.value ?: return
        // The actual removal is done by the package-level deleteInvoices on the IO dispatcher.
        a.lifecycleScope.launch(Dispatchers.IO) { com.pelrolin.cerca.ui.deleteInvoices(id, arr) }
    }

    // ── Helpers de formulario / UI ────────────────────────────────────────

    private val SHOW_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val FIELD_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /**
     * Adds an outlined TextInputLayout with a top margin of 8dp to box and returns the inner edit
     * text; callers hide the whole row through the edit text's parent.parent. The default input
     * type is text with the first letter of each sentence capitalised.
     */
    private fun field(a: AppCompatActivity, box: LinearLayout, label: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES): TextInputEditText {
        val til = TextInputLayout(a).apply { hint = label; boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE }
        val et = TextInputEditText(a).apply { setText(value); inputType = type }
        til.addView(et)
        box.addView(til, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(a, 8) })
        return et
    }

    /**
     * A date field: the tag holds the ISO value and the text shows dd/MM/yyyy; a value that does
     * not parse is shown as it is.
     */
    private fun dateField(a: AppCompatActivity, box: LinearLayout, label: String, iso: String, onChange: () -> Unit = {}): TextInputEditText {
        val f = field(a, box, label, "")
        f.inputType = 0; f.isFocusable = false
        fun set(v: String) { f.tag = v; f.setText(runCatching { LocalDate.parse(v).format(FIELD_FMT) }.getOrDefault(v)) }
        set(iso)
        f.setOnClickListener {
            // Opens on the stored date, or on today if the tag does not parse; DatePickerDialog
            // uses zero-based months, hence the -1 here and the +1 in the callback.
            val d = runCatching { LocalDate.parse(f.tag as String) }.getOrDefault(LocalDate.now())
            DatePickerDialog(a, { _, y, m, day -> set(LocalDate.of(y, m + 1, day).toString()); onChange() }, d.year, d.monthValue - 1, d.dayOfMonth).show()
        }
        return f
    }

    /**
     * Empty string when the field has no String tag.
     */
    private fun isoOf(f: TextInputEditText): String = f.tag as? String ?: ""

    internal fun confirm(a: AppCompatActivity, msg: String, onYes: () -> Unit) {
        // The confirm button is labelled "Borrar", so this is meant for delete confirmations.
        AlertDialog.Builder(a).setMessage(msg).setPositiveButton("Borrar") { _, _ -> onYes() }.setNegativeButton("Cancelar", null).show()
    }
    internal fun toast(a: AppCompatActivity, m: String) = Toast.makeText(a, m, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels by truncating; for example 20dp at density 2.625 gives 52 px.
     */
    private fun dp(a: AppCompatActivity, v: Int) = (v * a.resources.displayMetrics.density).toInt()
    /**
     * Returns the input unchanged if it is not an ISO date.
     */
    private fun fmtDate(iso: String) = runCatching { LocalDate.parse(iso).format(SHOW_FMT) }.getOrDefault(iso)
    /**
     * Adds the es-ES thousands separator, so 123456 prints as "123.456".
     */
    private fun fmtKm(n: Int) = "%,d".format(Locale("es", "ES"), n)
}
