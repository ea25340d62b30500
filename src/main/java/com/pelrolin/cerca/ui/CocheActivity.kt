/*
 * Shows the active circle's cars as cards that combine maintenance warnings, the next ITV date,
 * fuel consumption, oil and open faults, and routes each card action to a dialog helper or to a
 * text command run by CocheModule. onCreate needs an active circle and finishes without one; the
 * circleId it stores is used by every later load, save and command. refresh rebuilds all cards
 * from CocheStore and is the common end point: onResume, handle after each command, savePlans and
 * the callbacks given to the helper screens all call it. Commands go through dispatch, and handle
 * shows the result as a text dialog, a form or a toast. A form's submit builds a new command and
 * dispatches it again, so one action can take several rounds.
 */
package com.pelrolin.cerca.ui

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelrolin.cerca.R
import com.pelrolin.cerca.assistant.CocheModule
import com.pelrolin.cerca.assistant.CocheStore
import com.pelrolin.cerca.assistant.CommandResult
import com.pelrolin.cerca.assistant.ConsumoCalculator
import com.pelrolin.cerca.assistant.FormField
import com.pelrolin.cerca.assistant.ItvCalculator
import com.pelrolin.cerca.assistant.MaintenanceCalculator
import com.pelrolin.cerca.assistant.MaintenancePlan
import com.pelrolin.cerca.family.ActiveCircleStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class CocheActivity : AppCompatActivity() {

    /**
     * Set in onCreate only after an active circle is found; without one the activity calls
     * finish() and returns before any setup.
     */
    private lateinit var circleId: String
    private lateinit var recycler: RecyclerView
    private lateinit var empty: View
    private lateinit var adapter: CocheAdapter
    /**
     * Spanish-locale pattern handed to the adapter, which uses it to render dates on the cards.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale("es"))
    // Título de la cabecera Calma: el nombre del coche si solo hay uno, el recuento si hay varios.
    private var calmaTitle: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coche)
        // ActiveCircleStore.get yields null when no circle is chosen, so the run block shows a
        // toast, finishes and leaves onCreate early.
        val cid = ActiveCircleStore.get(this) ?: run {
            Toast.makeText(this, "Elige un círculo primero", Toast.LENGTH_LONG).show()
            finish(); return
        }
        circleId = cid

        findViewById<MaterialToolbar>(R.id.toolbar)
            .also { it.setNavigationOnClickListener { finish() } }
            .apply {
                // Only one menu item is added, so the click listener below does not check which
                // item was pressed and always opens the family cars screen.
                menu.add("Coches de los miembros")
                    .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
                setOnMenuItemClickListener {
                    FamilyCarsUi.show(this@CocheActivity, lifecycleScope, circleId) { refresh() }
                    true
                }
            }

        recycler = findViewById(R.id.coches_recycler)
        empty = findViewById(R.id.coches_empty)

        // Read once here, so the adapter and the header keep this look for the life of the
        // activity.
        val calma = LookStore.isCalma(this)
        adapter = CocheAdapter(dateFmt, this::onAction, calma)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        // Look Calma: cabecera propia con "Añadir coche" y "Coches de los miembros"; el FAB se oculta.
        if (calma) {
            // pageHeader returns a pair; only its second element, the title view, is kept so
            // refresh can rename the header.
            val (_, title) = CalmaTheme.pageHeader(
                this, findViewById(R.id.toolbar), "Mis coches", "Mis coches",
                Triple(R.drawable.ms_add, "Añadir coche", { dispatch("add") }),
                Triple(R.drawable.ms_group, "Coches de los miembros", {
                    FamilyCarsUi.show(this, lifecycleScope, circleId) { refresh() }
                })
            )
            calmaTitle = title
            findViewById<View>(R.id.fab_add).visibility = View.GONE
            val pad = CalmaTheme.dp(this, 16)
            val bottom = CalmaTheme.dp(this, 96)
            // With clipToPadding false, the list scrolls through the padding, so the 96 dp bottom
            // space lets the last card sit above the screen edge.
            recycler.setPadding(pad, CalmaTheme.dp(this, 6), pad, bottom)
            recycler.clipToPadding = false
        }

        findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener { dispatch("add") }
    }

    override fun onResume() {
        super.onResume()
        // Draws from local data first; refreshLinked then calls refresh again through its callback
        // once linked family cars are updated.
        refresh()
        // Refresca los coches de la familia enlazados.
        FamilyCarsUi.refreshLinked(this, lifecycleScope, circleId) { refresh() }
    }

    private fun refresh() {
        val vehicles = CocheStore.load(this, circleId)
        // Example: no cars gives "Mis coches", one car gives its nick, three cars give "3 coches".
        calmaTitle?.text = when (vehicles.size) {
            0 -> "Mis coches"
            1 -> vehicles[0].nick
            else -> "${vehicles.size} coches"
        }
        val today = LocalDate.now()
        val cards = vehicles.map { v ->
            val services = CocheStore.servicesFor(this, circleId, v.id)
            // Los tipos que nunca se han hecho van aparte del resto de avisos.
            val all = MaintenanceCalculator.statusFor(v, services, today)
            val never = all.filter { it.neverDone }
            // Solo las tres más urgentes, ordenadas por gravedad antes de cortar.
            val statuses = all
                .filter { !it.neverDone && it.severity() != MaintenanceCalculator.Severity.NONE }
                .sortedBy { it.severity().ordinal }
                .take(3)
            // Consumo por tipo de combustible: L/100 km y €/L.
            val reposts = CocheStore.refuelsFor(this, circleId, v.id)
            // Only fuel types whose last-five average exists are listed. A missing €/L prints as
            // 0.000, and format uses the device locale here, unlike the oil line, which forces
            // Spanish.
            val consumo = ConsumoCalculator
                .byFuel(reposts).values
                .filter { it.avgLitersPer100Last5 != null }
                .map { s ->
                    val anomalia = if (s.recentAnomaly) " 🚨" else ""
                    "⛽ ${CocheStore.FuelType.label(s.fuelType)}: " +
                        "%.1f L/100km · %.3f €/L%s".format(
                            s.avgLitersPer100Last5, s.avgEuroPerLiter ?: 0.0, anomalia)
                }
            // Aceite del último servicio que lo anota.
            val aceite = services.filter { it.oilType != null }
                .maxByOrNull { it.date }
                ?.let { s -> s.oilType + (s.oilLiters?.let { " · %.1f L".format(Locale("es", "ES"), it) } ?: "") }
            // A manually set ITV date takes precedence over the computed one.
            val itv = resolveNextItv(v, today)
            val faults = FaultsUi.openTitles(this, circleId, v.id)
            // Each card gets at most three active warnings plus the never-done types, kept
            // separate so the adapter can show them apart.
            CocheAdapter.Row(v, statuses, itv, consumo, aceite, never, faults)
        }.sortedBy { it.worstSeverityOrdinal() }
        adapter.submit(cards)
        empty.visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
        recycler.visibility = if (cards.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun resolveNextItv(v: CocheStore.Vehicle, today: LocalDate): LocalDate? {
        // The stored value must be an ISO date; a value in any other form parses to null and falls
        // back to the computed ITV.
        val manual = v.nextItvDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (manual != null) return manual
        // nextItv may return null, in which case no ITV date is shown.
        return ItvCalculator
            .nextItv(v.year, today)?.date
    }

    /**
     * Action keys come from the adapter; an unknown key matches no branch and does nothing. Most
     * keys become module commands carrying the vehicle id.
     */
    private fun onAction(action: String, v: CocheStore.Vehicle) {
        when (action) {
            "km" -> dispatch("km ${v.id}")
            "itv" -> dispatch("itvup ${v.id}")
            "service" -> CocheServicesUi.showServiceEditor(this, circleId, v, null) { refresh() }
            "history" -> CocheServicesUi.showManager(this, circleId, v.id) { refresh() }
            "plan" -> showPlanDialog(v)
            "intervals" -> MaintenancePlanUi.show(this, circleId, v) { refresh() }
            "refuel" -> CocheServicesUi.showRefuelEditor(this, circleId, v, null) { refresh() }
            "edit" -> dispatch("edit ${v.id}")
            "active" -> dispatch("activo ${v.id}")
            "confirmkm" -> dispatch("confirmarkm ${v.id}")
            "discardkm" -> dispatch("descartarkm ${v.id}")
            "cost" -> dispatch("coste")
            "consumo" -> dispatch("consumo")
            "weekly" -> startActivity(Intent(this, CarWeeklyActivity::class.java))
            "faults" -> FaultsUi.show(this, circleId, v) { refresh() }
            "export" -> exportHistorial(v)
            "delete" -> confirmDelete(v)
        }
    }

    /**
     * Programar la próxima revisión: muestra los mantenimientos del tipo de combustible
     * sin ningún servicio registrado y, al pulsar uno, permite fijarle fecha, quitarla,
     * cambiar cada cuánto toca o registrar el servicio.
     */
    private fun showPlanDialog(v0: CocheStore.Vehicle) {
        // Se relee el coche por si ha cambiado desde que se pintó la fila.
        val v = CocheStore.load(this, circleId).firstOrNull { it.id == v0.id } ?: v0
        val services = CocheStore.servicesFor(this, circleId, v.id)
        // A type stays pending only if it is not the ITV, appears in no service's allTypes, is not
        // switched off and has some interval. Example: interval (null, 12) is kept, (0, null) is
        // dropped.
        val pendientes = MaintenancePlan.forFuel(v.fuelType)
            .filter { it.id != "itv" && it.id !in services.flatMap { s -> s.allTypes }.toSet() }
            // Quitados para este coche: no aparecen ni para planificar.
            .filter { !MaintenanceCalculator.isOff(v, it.id) }
            // Sin intervalo en km ni en meses no se planifica.
            .filter { t ->
                val (km, mes) = MaintenanceCalculator.intervalFor(v, t)
                (km ?: 0) > 0 || (mes ?: 0) > 0
            }
        // With nothing pending, no dialog opens.
        if (pendientes.isEmpty()) {
            Toast.makeText(this, "Todo tiene algún servicio registrado", Toast.LENGTH_SHORT).show()
            return
        }
        val plans = v.plans
        // El estado se calcula sin las fechas programadas.
        val status = MaintenanceCalculator.statusFor(v.copy(plansJson = null), services).associateBy { it.type.id }
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        // Primero lo que ya toca, luego lo programado, al final lo que aún no procede.
        val ordered = pendientes.sortedBy { t ->
            when {
                status[t.id]?.neverDone == true -> 0
                plans[t.id] != null -> 1
                else -> 2
            }
        }
        val labels = ordered.map { t ->
            val estado = when {
                plans[t.id] != null -> "Programado el ${plans[t.id]!!.format(fmt)}"
                status[t.id]?.neverDone == true -> "Sin registro · ya tocaba"
                else -> "Sin registro · aún no toca"
            }
            "${t.icon} ${t.label}\n$estado"
        }
        // Labels are built from ordered, so the tapped index w points at the matching type in
        // ordered.
        AlertDialog.Builder(this)
            .setTitle("Programar revisión · ${v.nick}")
            .setItems(labels.toTypedArray()) { _, w -> planOne(v, ordered[w]) }
            .setPositiveButton("Todas las que tocan") { _, _ ->
                // Solo las que ya tocan.
                val tocan = ordered.filter { status[it.id]?.neverDone == true }
                if (tocan.isEmpty()) {
                    Toast.makeText(this, "No hay ninguna que tocara ya", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The picker starts at the first scheduled date of any type, or one month ahead,
                // and the chosen date is applied to every type that is already due.
                pickDate(plans.values.firstOrNull()) { date ->
                    savePlans(v, tocan.associate { it.id to date }, remove = emptyList())
                }
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    private fun planOne(v: CocheStore.Vehicle, t: MaintenancePlan.MaintenanceType) {
        val planned = v.plans[t.id]
        // Each label is paired with its action, so the index tapped in the list runs the matching
        // lambda; "Quitar la programación" exists only when a date is set.
        val options = mutableListOf<Pair<String, () -> Unit>>()
        options.add((if (planned == null) "Programar una fecha" else "Cambiar la fecha") to {
            pickDate(planned) { date -> savePlans(v, mapOf(t.id to date), emptyList()) }
        })
        if (planned != null) {
            options.add("Quitar la programación" to { savePlans(v, emptyMap(), listOf(t.id)) })
        }
        options.add("Cambiar cada cuánto toca" to { MaintenancePlanUi.editOne(this, circleId, v, t) { refresh() } })
        options.add("Ya se hizo (registrar servicio)" to { CocheServicesUi.showServiceEditor(this, circleId, v, null) { refresh() } })
        AlertDialog.Builder(this)
            .setTitle("${t.icon} ${t.label}")
            .setItems(options.map { it.first }.toTypedArray()) { _, w -> options[w].second() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Selector nativo de fecha con la programada o la de dentro de un mes como base. */
    private fun pickDate(initial: LocalDate?, onPicked: (LocalDate) -> Unit) {
        // DatePickerDialog uses 0-based months: base month 3 is passed as 2, and a picked m of 2
        // is turned back into month 3.
        val base = initial ?: LocalDate.now().plusMonths(1)
        DatePickerDialog(this, { _, y, m, d ->
            onPicked(LocalDate.of(y, m + 1, d))
        }, base.year, base.monthValue - 1, base.dayOfMonth).show()
    }

    /** Guarda las fechas programadas del coche: añade las de [set] y quita las de [remove]. */
    private fun savePlans(v0: CocheStore.Vehicle, set: Map<String, LocalDate>, remove: List<String>) {
        // The car is reloaded so the write starts from the stored plans, not the copy captured
        // when the dialog opened.
        val v = CocheStore.load(this, circleId).firstOrNull { it.id == v0.id } ?: v0
        // Plans are a JSON object mapping a type id to an ISO date string.
        val json = JSONObject(v.plansJson ?: "{}")
        set.forEach { (id, d) -> json.put(id, d.toString()) }
        // Removals run after additions, so an id present in both ends up removed.
        remove.forEach { json.remove(it) }
        // An empty object is stored as null, not as "{}".
        CocheStore.updateVehicle(this, circleId,
            v.copy(plansJson = if (json.length() > 0) json.toString() else null))
        // Warnings are recomputed after the plans change.
        CocheModule.refreshAvisos(this, circleId)
        // The message depends only on whether anything was removed.
        Toast.makeText(this,
            if (remove.isNotEmpty()) "Programación quitada" else "Programado",
            Toast.LENGTH_SHORT).show()
        refresh()
    }

    private fun exportHistorial(v: CocheStore.Vehicle) {
        val text = CocheModule
            .buildExportText(this, circleId, v.id)
        // A null or blank export ends in a toast, and no share sheet opens.
        if (text.isNullOrBlank()) {
            Toast.makeText(this, "No hay datos para exportar", Toast.LENGTH_SHORT).show()
            return
        }
        // The text goes to a system chooser as plain text, with the car's nick in the subject.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Historial de ${v.nick}")
            putExtra(Intent.EXTRA_TEXT, text)
        }, "Compartir historial"))
    }

    private fun confirmDelete(v: CocheStore.Vehicle) {
        // This dialog is the only confirmation; the actual deletion is the module's "borrar"
        // command.
        AlertDialog.Builder(this)
            .setTitle("Borrar ${v.nick}")
            .setMessage("Se borrará el coche y su historial. No se puede deshacer.")
            .setPositiveButton("Borrar") { _, _ -> dispatch("borrar ${v.id}") }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ---------- Dispatch genérico al módulo ----------

    private fun dispatch(args: String) {
        // lifecycleScope ties the command to the activity, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            // Any other exception from the module becomes an Error result, so it is shown as a toast and
            // does not cancel the coroutine with an error.
            val res = try {
                CocheModule.run(this@CocheActivity, circleId, args)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not turned into an error toast, so a cancelled command
                // stays cancelled.
                throw e
            } catch (e: Exception) {
                CommandResult.Error(e.message ?: "error")
            }
            handle(res)
        }
    }

    private fun handle(r: CommandResult) {
        when (r) {
            is CommandResult.Text -> showTextDialog(r.text)
            is CommandResult.Form -> showFormDialog(r)
            is CommandResult.Error -> Toast.makeText(this, r.message, Toast.LENGTH_LONG).show()
            is CommandResult.Cards -> Unit
        }
        // Runs after every result, errors and Cards included, since a command may have changed
        // stored data.
        refresh()
    }

    private fun showTextDialog(text: String) {
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showFormDialog(form: CommandResult.Form) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        // Maps each field id to a reader that is called only on submit, so it sees the user's
        // final input.
        val getters = mutableMapOf<String, () -> String>()
        form.fields.forEach { field ->
            val til = TextInputLayout(this).apply {
                hint = field.label
                if (field.hint != null) placeholderText = field.hint
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            }
            when (field.kind) {
                FormField.Kind.SELECT -> {
                    // Campo de solo lectura que abre la lista de opciones al pulsarlo.
                    val opts = field.options
                    // Starts at the option equal to the default, else the first option, else an
                    // empty string when there are no options.
                    var selected = opts.firstOrNull { it == field.default }
                        ?: opts.firstOrNull() ?: ""
                    val display = TextInputEditText(this).apply {
                        setText("$selected  ▾")
                        // No input type, no focus and no key listener keep the keyboard away, so
                        // the field can only be changed through the option list.
                        inputType = android.text.InputType.TYPE_NULL
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = true
                        keyListener = null
                    }
                    display.setOnClickListener {
                        AlertDialog.Builder(this)
                            .setTitle(field.label)
                            .setItems(opts.toTypedArray()) { _, which ->
                                selected = opts[which]
                                display.setText("$selected  ▾")
                            }
                            .show()
                    }
                    til.addView(display)
                    getters[field.id] = { selected }
                }
                else -> {
                    val et = TextInputEditText(this).apply {
                        setText(field.default)
                        // Plain TYPE_CLASS_NUMBER without decimal or sign flags, so numeric fields
                        // take whole digits only.
                        inputType = if (field.kind == FormField.Kind.NUMBER)
                            android.text.InputType.TYPE_CLASS_NUMBER
                        else
                            android.text.InputType.TYPE_CLASS_TEXT
                    }
                    til.addView(et)
                    getters[field.id] = { et.text?.toString()?.trim() ?: "" }
                }
            }
            container.addView(til, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) })
        }
        AlertDialog.Builder(this)
            .setTitle(form.title)
            .setView(container)
            .setPositiveButton(form.submitLabel) { _, _ ->
                val values = getters.mapValues { it.value() }
                var cmd = form.submitCommand
                // Each ${id} placeholder is replaced by its field value. Example: "/coche km 7
                // ${km}" with km "120500" becomes "/coche km 7 120500".
                values.forEach { (k, v) -> cmd = cmd.replace("\${$k}", v) }
                // Only "/coche " commands are run, with that prefix removed before dispatch; any
                // other submitCommand is ignored.
                if (cmd.startsWith("/coche ")) dispatch(cmd.substring("/coche ".length))
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, 24 dp gives 66 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
